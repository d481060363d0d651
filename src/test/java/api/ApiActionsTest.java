package api;

import static api.Api.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The API step and the API actions on its response, run through PUT /api/v2/action. */
class ApiActionsTest {

    private static HttpServer echo;
    private static String ctx;

    @BeforeAll
    static void start() throws Exception {
        Api.start();
        echo = Api.echoServer();
        ctx = Api.context();
    }

    @AfterAll
    static void stop() {
        echo.stop(0);
    }

    /** Stores a host, resource and request for the path and returns the request id. */
    private static String storedRequest(String path) throws Exception {
        String hostId = json("POST", "/api/api-modelling/host/add/host", new JsonObject().put("directory", "/")
                .put("host", new JsonObject().put("title", "echo" + path.length()).put("activeScheme", "http").put("basePath", "")
                        .put("baseUrl", "localhost:" + echo.getAddress().getPort()).put("authentication", new JsonObject().put("type", "no-auth")))).getString("id");
        String resourceId = json("POST", "/api/api-modelling/resource", new JsonObject().put("apiHostId", hostId).put("title", "r")
                .put("method", "POST").put("path", path)).getString("id");
        return json("POST", "/api/api-modelling/request", new JsonObject().put("apiResourceId", resourceId).put("title", "q")
                .put("parameters", new JsonArray()).put("cookies", new JsonArray())
                .put("headers", new JsonArray().add(new JsonObject().put("key", "X-Trace").put("value", "t-9").put("enabled", true)))
                .put("authorization", new JsonObject().put("type", "inherit-host"))
                .put("body", new JsonObject().put("content", "{\"order\":{\"lines\":[1,2,3]}}").put("contentType", "application/json"))).getString("id");
    }

    private static JsonObject sendStep(String requestId) throws Exception {
        return json("PUT", "/api/v2/action", new JsonObject().put("contextId", ctx).put("apiAction", new JsonObject().put("requestId", requestId)));
    }

    private static JsonObject action(String actionId, String subActionId, String object, String data) throws Exception {
        JsonObject webAction = new JsonObject().put("actionId", actionId).put("subActionId", subActionId).put("options", new JsonArray())
                .put("object", new JsonObject().put("type", "flat").put("object", object)).put("testdata", new JsonObject().put("data", data));
        return json("PUT", "/api/v2/action", new JsonObject().put("contextId", ctx).put("webAction", webAction));
    }

    private static void passes(String actionId, String subActionId, String object, String data) throws Exception {
        JsonObject step = action(actionId, subActionId, object, data);
        assertEquals("PASS", step.getString("result"), actionId + ": " + step.getString("message"));
    }

    private static String buffer(String name) throws Exception {
        return String.valueOf(json("GET", "/api/test/" + ctx, null).getJsonObject("buffers").getValue(name));
    }

    @Test
    void jsonResponse() throws Exception {
        JsonObject sent = sendStep(storedRequest("/orders"));
        assertEquals("INFO", sent.getString("result"), sent.getString("message"));
        assertEquals(200, sent.getJsonObject("apiAction").getJsonObject("response").getInteger("statusCode"));

        passes("api-verify-status-code", "", "", "200");
        assertEquals("FAIL", action("api-verify-status-code", "", "", ">=400").getString("result"));
        passes("api-verify-response-time", "", "", "<60000");
        passes("api-verify-node-value", "api-verify-node-value-on-response", "$.items[1].name", "b");
        assertEquals("FAIL", action("api-verify-node-value", "api-verify-node-value-on-response", "$.items[1].name", "c").getString("result"));
        passes("api-verify-node-value", "api-verify-node-value-on-request", "$.order.lines[2]", "3");
        passes("api-verify-node-count", "api-verify-node-count-on-response", "$.items[*]", "2");
        passes("api-verify-node-present", "api-verify-node-present-on-response", "$.items[0].name", "");
        passes("api-verify-node-not-present", "api-verify-node-not-present-on-response", "$.nothing", "");

        action("api-extract-node", "api-extract-node-on-response", "$.items[0].name", "first");
        assertEquals("a", buffer("first"));
        action("api-extract-node-count", "api-extract-node-count-on-request", "$.order.lines[*]", "lines");
        assertEquals("3", buffer("lines"));
        action("api-extract-header-from-response", "", "", "echoed=X-Echo");
        assertEquals("yes", buffer("echoed"));
        action("api-extract-header-from-request", "", "", "trace=X-Trace");
        assertEquals("t-9", buffer("trace"));
        action("api-cookie", "api-cookie-extract-value", "session", "cookie");
        assertEquals("s-7", buffer("cookie"));

        // a path that matches nothing comes back as the action's error
        JsonObject missing = action("api-extract-node", "api-extract-node-on-response", "$.nothing.here", "x");
        assertEquals("FAIL", missing.getString("result"));
        assertTrue(missing.getString("message").contains("$.nothing.here"), missing.getString("message"));

        action("api-set-content-type-on-response", "", "", "text/plain");
        JsonArray kept = json("GET", "/api/test/" + ctx, null).getJsonArray("apiResponses");
        assertEquals("text/plain", kept.getJsonObject(kept.size() - 1).getJsonObject("response").getJsonObject("body").getString("contentType"));
    }

    @Test
    void xmlResponse() throws Exception {
        sendStep(storedRequest("/xml"));
        passes("api-verify-node-value", "api-verify-node-value-on-response", "//item[@id='2']", "pear");
        passes("api-verify-node-count", "api-verify-node-count-on-response", "//item", "2");
        passes("api-verify-node-present", "api-verify-node-present-on-response", "//item[1]", "");
        passes("api-verify-node-not-present", "api-verify-node-not-present-on-response", "//price", "");
        action("api-extract-node", "api-extract-node-on-response", "//item[1]", "fruit");
        assertEquals("apple", buffer("fruit"));
    }
}
