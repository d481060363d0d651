/*
 * Binds a challenge name and its nested ChallengeParameters from JSON with capitalized keys.
 */
package nl.sellavik.apiModelling.clt.odc.cognito;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChallengeResponse {
    @JsonProperty("ChallengeName")
    public String challengeName;

    @JsonProperty("ChallengeParameters")
    public ChallengeParameters challengeParameters;
}
