/*
 * Receives a challenge's salt, secret block, SRP value B and user identifiers, read from
 * upper-case JSON keys into Java fields.
 */
package nl.sellavik.apiModelling.clt.odc.cognito;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChallengeParameters {
    @JsonProperty("SALT")
    public String salt;

    @JsonProperty("SECRET_BLOCK")
    public String secretBlock;

    @JsonProperty("SRP_B")
    public String SRP_B;

    @JsonProperty("USERNAME")
    public String username;

    @JsonProperty("USER_ID_FOR_SRP")
    public String userIdForSRP;
}
