package testcases;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import support.TestServer;

/** Starts the server, makes one project and sends requests for it (with its project-id header). */
final class Api {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static int port;
    static String project;
    static java.nio.file.Path location;

    private Api() {
    }

    /** Starts the server (once a JVM) and makes a fresh project that later calls use. */
    static void newProject() throws Exception {
        port = TestServer.start();
        // Keeps this project's id off the clock millisecond of the previous create.
        pause();
        location = TestServer.home().resolve("project-" + System.nanoTime());
        project = json(call("POST", "/api/workspace/project", new JsonObject().put("name", "p").put("location", location.toString()).encode(), 200)).getString("id");
    }

    /** Ids are made from the clock in milliseconds: two creates must not share one. */
    static void pause() throws InterruptedException {
        // Two milliseconds make sure the next create lands in a later millisecond.
        Thread.sleep(2);
    }

    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .timeout(Duration.ofSeconds(60))
                .header("content-type", "application/json")
                .header("project-id", project == null ? "" : project)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Sends and checks the status code. */
    static HttpResponse<String> call(String method, String path, String body, int status) throws Exception {
        HttpResponse<String> response = call(method, path, body);
        // A wrong status fails the test with the server's body attached, so its error text is
        // visible.
        if (response.statusCode() != status) {
            throw new AssertionError(method + " " + path + " gave " + response.statusCode() + ": " + response.body());
        }
        return response;
    }

    static JsonObject json(HttpResponse<String> response) {
        return new JsonObject(response.body());
    }

    static JsonArray array(HttpResponse<String> response) {
        return new JsonArray(response.body());
    }

    /**
     * URLEncoder encodes for forms and turns spaces into "+", which a path reads as a literal
     * plus. Example: "smoke AND web" becomes "smoke%20AND%20web", and "/auth/login.feature"
     * becomes "%2Fauth%2Flogin.feature", which stays one path segment.
     */
    static String enc(String pathPart) {
        return URLEncoder.encode(pathPart, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
