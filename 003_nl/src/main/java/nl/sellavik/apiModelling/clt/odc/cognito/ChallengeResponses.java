/*
 * Holds the four answers to a password-verifier challenge, serialized under upper-case keys.
 */
package nl.sellavik.apiModelling.clt.odc.cognito;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;

/**
 * Constructor arguments follow field order: username, secret block, timestamp, signature.
 */
@AllArgsConstructor
public class ChallengeResponses {
    @JsonProperty("USERNAME")
    public String username;

    @JsonProperty("PASSWORD_CLAIM_SECRET_BLOCK")
    public String passwordClaimSecretBlock;

    @JsonProperty("TIMESTAMP")
    public String timestamp;

    @JsonProperty("PASSWORD_CLAIM_SIGNATURE")
    public String passwordClaimSignature;
}
