/*
 * Request body answering a challenge: names the challenge and client and nests ChallengeResponses
 * and ClientMetadata under capitalized JSON keys.
 */
package nl.sellavik.apiModelling.clt.odc.cognito;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PasswordVerifierChallengeRequest {
    @JsonProperty("ChallengeName")
    public String challengeName;

    @JsonProperty("ClientId")
    public String clientId;

    @JsonProperty("ChallengeResponses")
    public ChallengeResponses challengeResponses;

    @JsonProperty("ClientMetadata")
    public ClientMetadata clientMetadata;
}
