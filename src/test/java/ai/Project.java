package ai;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;

import support.TestServer;

/** A project on the started server, and requests sent with its project-id header. */
final class Project {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    final String id;

    private Project(String id) {
        this.id = id;
    }

    static Project create(String name) throws Exception {
        TestServer.start();
        String location = Files.createDirectories(TestServer.home().resolve("projects").resolve(name)).toString();
        var response = TestServer.send("POST", "/api/workspace/project",
                new JsonObject().put("name", name).put("location", location).encode());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("project not created: " + response.body());
        }
        return new Project(new JsonObject(response.body()).getString("id"));
    }

    HttpResponse<String> send(String method, String path, String body) throws Exception {
        return send(method, path, body == null ? null : "application/json",
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    }

    HttpResponse<String> send(String method, String path, String contentType, HttpRequest.BodyPublisher body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.start() + path))
                .timeout(Duration.ofSeconds(60)).header("project-id", id).method(method, body);
        if (contentType != null) {
            request.header("content-type", contentType);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
