/*
 * Serves a local imitation of the blueprint listing API from files on disk, and the constructor
 * binds to localhost and starts serving at once. handle checks the request in a fixed order:
 * method, then ApiKey, then PortalKey. So a POST with a wrong key gets 405, not 401. A valid
 * request either lists ROOT/portalKey through list and property, or returns the text of one scan
 * file inside JSON.
 */
package blueprintservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

/**
 * Stand-in for the blueprint service (OmNext's application blueprint API) that BlueprintController
 * calls: GET /v1/applicationblueprints lists the scans of the application named by the PortalKey
 * header, GET /v1/applicationblueprints/{scanId} answers {"data": "<the blueprint as JSON text>"}.
 * The server reads its address from the setting "blueprintServiceUrl" (server config).
 * Both need the ApiKey header to equal the key the stand-in was started with. Scans are the files
 * ROOT/{portalKey}/{scanId}.json, each a blueprint (omxml) document; its name and its "version",
 * "revision" properties fill the list, the file's time the scan date.
 * Start by hand: java -cp "target/test-classes:target/classes:target/lib/*" blueprintservice.BlueprintServiceStub PORT ROOT APIKEY
 */
public class BlueprintServiceStub {
    private static final String PREFIX = "/v1/applicationblueprints";
    private final HttpServer server;
    private final Path root;
    private final String apiKey;

    public BlueprintServiceStub(int port, Path root, String apiKey) throws IOException {
        this.root = root;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String key = exchange.getRequestHeaders().getFirst("ApiKey");
        String portalKey = exchange.getRequestHeaders().getFirst("PortalKey");
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, new JsonObject().put("message", "Method not allowed").encode());
        } else if (key == null || !key.equals(apiKey)) {
            send(exchange, 401, new JsonObject().put("message", "Invalid ApiKey").encode());
        } else if (portalKey == null || portalKey.isBlank() || portalKey.contains("/") || portalKey.contains("..")) {
            send(exchange, 400, new JsonObject().put("message", "PortalKey header is required").encode());
        } else if (path.equals(PREFIX) || path.equals(PREFIX + "/")) {
            send(exchange, 200, list(root.resolve(portalKey)).encode());
        } else {
            String scanId = path.substring(PREFIX.length() + 1);
            Path scan = root.resolve(portalKey).resolve(scanId + ".json").normalize();
            if (scanId.contains("/") || !scan.startsWith(root) || !Files.isRegularFile(scan)) {
                send(exchange, 404, new JsonObject().put("message", "No blueprint " + scanId).encode());
            } else {
                send(exchange, 200, new JsonObject().put("id", scanId).put("data", Files.readString(scan)).encode());
            }
        }
    }

    private JsonArray list(Path application) throws IOException {
        JsonArray scans = new JsonArray();
        if (!Files.isDirectory(application)) {
            return scans;
        }
        try (Stream<Path> files = Files.list(application)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                JsonObject blueprint = new JsonObject(Files.readString(file));
                String scanDate = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)
                        .format(Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis()));
                scans.add(new JsonObject()
                        .put("id", file.getFileName().toString().replaceFirst("\\.json$", ""))
                        .put("scanDate", scanDate)
                        .put("appName", blueprint.getString("name"))
                        .put("techVersion", property(blueprint, "version"))
                        .put("revision", property(blueprint, "revision")));
            }
        }
        return scans;
    }

    private static String property(JsonObject blueprint, String name) {
        JsonArray properties = blueprint.getJsonArray("properties", new JsonArray());
        for (int i = 0; i < properties.size(); i++) {
            JsonObject property = properties.getJsonObject(i);
            if (name.equalsIgnoreCase(property.getString("name"))) {
                return property.getString("value");
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String... args) throws IOException {
        BlueprintServiceStub stub = new BlueprintServiceStub(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize(), args.length > 2 ? args[2] : "");
        System.out.println("Blueprint service stand-in on http://localhost:" + stub.port());
    }
}
