/*
 * Fetches one application's auth configuration with a GET and returns the response, or null when
 * the URI is invalid or the call fails.
 */
package nl.sellavik.apiModelling.clt.odc;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class ConfigsRequest {
    public HttpResponse<String> send(String baseUrl, String appName, HttpClient client) {
        // For baseUrl "b" and appName "a" this gives "b/a/moduleservices/auth/configs"; a trailing
        // slash on baseUrl doubles the separator.
        String endpoint = baseUrl + "/" + appName + "/moduleservices/auth/configs";

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(endpoint))
                    .GET()
                    .build();

            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (URISyntaxException | IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
