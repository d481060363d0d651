/*
 * Request body that starts authentication: names the flow and client and nests AuthParameters and
 * ClientMetadata under capitalized JSON keys.
 */
package nl.sellavik.apiModelling.clt.odc.cognito;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChallengeRequest {
    @JsonProperty("AuthFlow")
    public String authFlow;

    @JsonProperty("ClientId")
    public String clientId;

    @JsonProperty("AuthParameters")
    public AuthParameters authParameters;

    @JsonProperty("ClientMetadata")
    public ClientMetadata clientMetadata;
}
