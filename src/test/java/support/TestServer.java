/*
 * Starts one embedded server per test JVM and sends plain HTTP requests to it. start deploys
 * webApp.Starter in a fresh Vertx on a free port, then polls the version endpoint until it answers
 * 200. send builds every request against the port that start chose, so start must run first. All
 * state is static, and a second start call returns the stored port without deploying again.
 */
package support;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server as Vert.x's launcher does: webApp.Starter deployed with a config that sets
 * http.port and the action packs' folder (the build output), in a temporary home folder. One server a test JVM (each test class runs in its own).
 */
public final class TestServer {

    /**
     * A non-null value marks the server as started, and start checks it before doing any work.
     */
    private static Vertx vertx;
    private static int port;
    private static Path home;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestServer() {
    }

    /**
     * Synchronized so that two callers racing here cannot both deploy a server.
     */
    public static synchronized int start() throws Exception {
        if (vertx != null) {
            return port;
        }
        // The properties are set before deployment so the server, which runs in this JVM, sees
        // them; pointing user.home at a fresh temp folder keeps home-based files apart from any
        // earlier run.
        home = Files.createTempDirectory("josf-home");
        System.setProperty("user.home", home.toString());
        System.setProperty("dev", "true");
        System.setProperty("java.awt.headless", "true");
        // Binding port 0 lets the OS pick a free port; the socket is closed straight away so the
        // server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        vertx = Vertx.vertx();
        // Blocks for up to 60 s; get throws if deployment fails or times out.
        vertx.deployVerticle("webApp.Starter", new DeploymentOptions().setConfig(new JsonObject().put("http.port", port)
                .put("actionPackPath", Paths.get("target").toAbsolutePath().toString())))
                .toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS);
        // An IOException (server not yet listening) is retried until this deadline and rethrown
        // after it.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                if (send("GET", "/api/version", null).statusCode() == 200) {
                    return port;
                }
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYet;
                }
            }
            Thread.sleep(200);
        }
    }

    public static Path home() {
        return home;
    }

    /**
     * The content-type header is sent only when there is a body; the 120 s timeout allows for slow
     * endpoints.
     */
    public static HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .timeout(Duration.ofSeconds(120))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("content-type", "application/json");
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
