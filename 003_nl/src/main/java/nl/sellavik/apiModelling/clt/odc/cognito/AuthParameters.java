/*
 * Carries the username and the client's public SRP value A under upper-case JSON keys.
 */
package nl.sellavik.apiModelling.clt.odc.cognito;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthParameters {
    @JsonProperty("USERNAME")
    public String username;
    @JsonProperty("SRP_A")
    public String SRP_A;

}
