/*
 * Holds a realm's public details; Jackson maps the three hyphenated JSON keys onto the underscore
 * fields and binds the rest by name.
 */
package nl.sellavik.apiModelling.clt.odc;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthResponse {
    public String realm;
    public String public_key;
    @JsonProperty("token-service")
    public String token_service;
    @JsonProperty("account-service")
    public String account_service;
    @JsonProperty("tokens-not-before")
    public int tokens_not_before;
}
