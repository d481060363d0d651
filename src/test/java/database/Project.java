package database;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import support.TestServer;

/**
 * Starts the server and makes a project in its temporary home; sends requests with that
 * project's id in the "project-id" header, as the web app does.
 */
final class Project {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private final int port;
    final String id;

    Project(String name) throws Exception {
        // Every request of this project goes to the port the server was started on.
        port = TestServer.start();
        JsonObject project = new JsonObject(TestServer.send("POST", "/api/workspace/project",
                new JsonObject().put("name", name).put("location", TestServer.home().resolve(name).toString()).encode()).body());
        id = project.getString("id");
    }

    HttpResponse<String> send(String method, String path, Object body) throws Exception {
        // A stuck database call fails the test after 120 seconds instead of blocking it.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .timeout(Duration.ofSeconds(120)).header("project-id", id).header("content-type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Starts a test context with the preferences the web app sends and returns its id. */
    String startContext() throws Exception {
        JsonObject preferences = new JsonObject().put("webAUTPreferences", new JsonObject())
                .put("apiAUTPreferences", new JsonObject()).put("securitySettings", new JsonObject());
        return new JsonObject(send("POST", "/api/test/db", preferences).body()).getString("id");
    }
}
