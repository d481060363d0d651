/*
 * Builds an authorization GET request from the five stored parameters, sends it with the caller's
 * HttpClient and returns the raw string response, or null after printing the stack trace if
 * building or sending fails.
 */
package nl.sellavik.apiModelling.clt.odc;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The generated constructor takes clientId, scope, redirectUri, responseType and kcIDPHint in that
 * order.
 */
@AllArgsConstructor
@Data
public class AuthRequest {
    String clientId;
    String scope;
    String redirectUri;
    String responseType;
    String kcIDPHint;

    public HttpResponse<String> send(String authorizationUrl, HttpClient client) {
        try {
            // Each value is form-encoded as UTF-8, so scope "openid profile" becomes
            // "openid+profile"; a null field throws NullPointerException here, outside the catch.
            String query = String.format("?client_id=%s&scope=%s&redirect_uri=%s&response_type=%s&kc_idp_hint=%s",
                    URLEncoder.encode(this.clientId, StandardCharsets.UTF_8),
                    URLEncoder.encode(this.scope, StandardCharsets.UTF_8),
                    URLEncoder.encode(this.redirectUri, StandardCharsets.UTF_8),
                    URLEncoder.encode(this.responseType, StandardCharsets.UTF_8),
                    URLEncoder.encode(this.kcIDPHint, StandardCharsets.UTF_8)
            );

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(authorizationUrl + query))
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return response;
        } catch (URISyntaxException | IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
