/*
 * Shared set-up for the web-context tests. setUp starts the application server and a small HTTP
 * server that maps request paths onto the context test resources, then creates a project and
 * stores a driver list, leaving projectId and pagePort in static fields. Every later helper sends
 * through send, which adds the project-id header from projectId, so setUp must run before any of
 * them. startContext opens a test context on one browser, step and act build and run one web
 * action, and read fetches the context's state.
 */
package context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import support.TestServer;

/**
 * Test set-up: the started server with a project, a driver list naming the headless Chromium of
 * this machine, and a page server on localhost serving src/test/resources/context.
 */
final class Browser {

    /**
     * Used both as the driver's display name in the list and as the browser chosen in
     * startContext, so the two must match.
     */
    static final String CHROMIUM = "Headless Chromium";
    static final JsonArray ARGUMENTS = new JsonArray().add("--headless").add("--no-sandbox").add("--disable-gpu")
            .add("--disable-background-networking").add("--disable-component-update").add("--no-first-run");
    /**
     * Written by setUp and read by every helper, so all tests of a run share one project and one
     * page server.
     */
    static String projectId;
    static int pagePort;

    private Browser() {
    }

    /** Starts the server and the page server, creates a project and writes its driver list. */
    static void setUp(JsonObject driverList) throws Exception {
        // the driver is given by path, so Selenium Manager never runs
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        TestServer.start();
        // Port 0 lets the system choose a free port, read back into pagePort after start.
        HttpServer pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pages.createContext("/", exchange -> {
            // The request path is appended to /context, so /page.html is looked up as the
            // classpath resource /context/page.html.
            try (InputStream page = Browser.class.getResourceAsStream("/context" + exchange.getRequestURI().getPath())) {
                if (page == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = page.readAllBytes();
                    // Only .html paths are served as HTML; everything else goes out as plain text.
                    exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "text/plain");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            }
            // The exchange is closed after either branch; the try only closes the resource stream.
            exchange.close();
        });
        pages.start();
        pagePort = pages.getAddress().getPort();
        // The project folder is web under the server home.
        JsonObject project = new JsonObject(TestServer.send("POST", "/api/workspace/project",
                new JsonObject().put("name", "web").put("location", TestServer.home().resolve("web").toString()).encode()).body());
        projectId = project.getString("id");
        assertEquals(200, send("PUT", "/api/webdriver", driverList.encode()).statusCode());
    }

    /**
     * Each driver built here has empty capabilities and the shared ARGUMENTS flags.
     */
    static JsonObject chromiumDriver(String displayName) {
        return new JsonObject().put("displayName", displayName).put("browserName", "chrome")
                .put("capabilities", new JsonObject()).put("arguments", ARGUMENTS);
    }

    static HttpResponse<String> send(String method, String path, String body) throws Exception {
        // Every request carries the project-id header, which is null until setUp has stored the
        // project.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.start() + path))
                .header("project-id", projectId)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Starts a test context (POST /api/test/:title) on the given browser and returns its id. */
    static String startContext(String title, String browser) throws Exception {
        // baseUrl points at the page server, so navigation steps can give bare paths such as
        // /page.html.
        JsonObject preferences = new JsonObject().put("baseUrl", "http://localhost:" + pagePort)
                .put("webAUTPreferences", new JsonObject().put("browser", browser).put("downloadDrivers", true))
                .put("securitySettings", new JsonObject());
        HttpResponse<String> started = send("POST", "/api/test/" + title, preferences.encode());
        // The body is shown if the status is not 201.
        assertEquals(201, started.statusCode(), started.body());
        return new JsonObject(started.body()).getString("id");
    }

    /** One web step as PUT /api/v2/action takes it, without a screenshot. */
    static JsonObject step(String contextId, String actionId, String subActionId, String object, String data, JsonObject options) {
        // Each option becomes a name and value pair: {"Custom timeout": 1000} turns into [{"name":
        // "Custom timeout", "value": 1000}]; null gives an empty list.
        JsonArray optionList = new JsonArray();
        if (options != null) {
            options.forEach(option -> optionList.add(new JsonObject().put("name", option.getKey()).put("value", option.getValue())));
        }
        return new JsonObject().put("contextId", contextId).put("webAction", new JsonObject()
                .put("actionId", actionId).put("subActionId", subActionId)
                .put("object", new JsonObject().put("type", "flat").put("object", object))
                .put("testdata", new JsonObject().put("data", data))
                .put("options", optionList).put("takeScreenshot", "-1"));
    }

    /** Runs one web step through PUT /api/v2/action and returns the step answered. */
    static JsonObject act(String contextId, String actionId, String subActionId, String object, String data, JsonObject options) throws Exception {
        return act(step(contextId, actionId, subActionId, object, data, options));
    }

    static JsonObject act(JsonObject step) throws Exception {
        // Only the HTTP status is checked here; the step's result, such as PASS, FAIL, INFO or
        // ERROR, is left to the caller.
        HttpResponse<String> answer = send("PUT", "/api/v2/action", step.encode());
        assertEquals(200, answer.statusCode(), answer.body());
        return new JsonObject(answer.body());
    }

    /**
     * The same as the six-argument act with no options.
     */
    static JsonObject act(String contextId, String actionId, String subActionId, String object, String data) throws Exception {
        return act(contextId, actionId, subActionId, object, data, null);
    }

    static JsonObject read(String contextId) throws Exception {
        // The context's JSON, from which tests read buffers, downloads, reports and API responses.
        return new JsonObject(send("GET", "/api/test/" + contextId, null).body());
    }
}
