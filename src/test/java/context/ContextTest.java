/*
 * Exercises test contexts through the test server's HTTP and socket APIs, using the Browser helper
 * for requests, context starts and actions. start registers two driver setups once: a plain one,
 * and one that the provider Any offers under PROVIDED, whose hooks RecordingHooks records. Each
 * test starts its own titled context. The tests then check reads and variables, the context
 * socket, browser sessions and screenshots, driver lookup in a fresh project, the watchdog, the
 * action list and the order of hooks.
 */
package context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.TestServer;

/**
 * Test contexts, their socket, the browser sessions, the watchdog, the action list and the hooks.
 */
class ContextTest {

    /**
     * The driver name that the provider Any offers; a context started with it fires
     * RecordingHooks.
     */
    private static final String PROVIDED = "Chromium of Any";

    @BeforeAll
    static void start() throws Exception {
        JsonObject provider = new JsonObject().put("id", "any").put("name", "Any")
                .put("drivers", new JsonArray().add(Browser.chromiumDriver(PROVIDED)));
        // The plain driver goes in the top-level list, and PROVIDED goes in the provider's own
        // list.
        Browser.setUp(new JsonObject().put("drivers", new JsonArray().add(Browser.chromiumDriver(Browser.CHROMIUM)))
                .put("platformProviders", new JsonArray().add(provider)));
    }

    @Test
    void startReadUpdateAndStopContexts() throws Exception {
        JsonObject preferences = new JsonObject().put("baseUrl", "http://localhost/")
                .put("webAUTPreferences", new JsonObject().put("browser", Browser.CHROMIUM));
        // POST /api/test starts an untitled context, and /api/test/debug/mine starts a debug one,
        // from the same preferences.
        JsonObject untitled = new JsonObject(Browser.send("POST", "/api/test", preferences.encode()).body());
        JsonObject debug = new JsonObject(Browser.send("POST", "/api/test/debug/mine", preferences.encode()).body());
        assertFalse(untitled.getBoolean("isDebug"));
        assertTrue(debug.getBoolean("isDebug"));
        String id = Browser.startContext("titled", Browser.CHROMIUM);

        JsonObject read = Browser.read(id);
        assertEquals(id, read.getString("id"));
        assertEquals("Headless Chromium", read.getJsonObject("preferences").getJsonObject("webAUTPreferences").getString("browser"));
        assertEquals(404, Browser.send("GET", "/api/test/unknown", null).statusCode());
        // A baseUrl given as an array is refused with 422.
        assertEquals(422, Browser.send("POST", "/api/test", "{\"baseUrl\": []}").statusCode());

        assertEquals(200, Browser.send("PUT", "/api/test/variables/true/" + id, "[{\"key\": \"name\", \"value\": \"Ann\"}]").statusCode());
        // ${name} is resolved against the variable set just before, so greeting is stored as hi
        // Ann.
        assertEquals(200, Browser.send("PUT", "/api/test/variables/true/" + id, "[{\"key\": \"greeting\", \"value\": \"hi ${name}\"}]").statusCode());
        // Variables land in the context's buffers, and both PUTs are kept.
        assertEquals(new JsonObject().put("name", "Ann").put("greeting", "hi Ann"), Browser.read(id).getJsonObject("buffers"));

        // Deleting answers with the stopped context, after which reading it gives 404.
        assertEquals(id, new JsonObject(Browser.send("DELETE", "/api/test/" + id, null).body()).getString("id"));
        assertEquals(404, Browser.send("GET", "/api/test/" + id, null).statusCode());
    }

    @Test
    void socketSendsTheChangesOfAContext() throws Exception {
        String id = Browser.startContext("socket", Browser.CHROMIUM);
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // The listener queues each text frame and then requests one more, since the socket
        // delivers frames only as they are requested.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + TestServer.start() + "/api/test/open-context-socket"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        messages.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        Browser.send("PUT", "/api/test/variables/true/" + id, "[{\"key\": \"colour\", \"value\": \"red\"}]");
        // every socket gets the changes of every context
        JsonObject change = new JsonObject();
        long deadline = System.currentTimeMillis() + 10_000;
        // Skips messages of other contexts until this context's id appears or ten seconds pass; an
        // empty poll keeps the last change.
        while (!id.equals(change.getString("id")) && System.currentTimeMillis() < deadline) {
            String message = messages.poll(1, TimeUnit.SECONDS);
            change = message == null ? change : new JsonObject(message);
        }
        assertEquals(id, change.getString("id"));
        assertEquals("red", change.getJsonObject("buffers").getString("colour"));
        // abort closes the socket at once, without a closing handshake.
        socket.abort();
    }

    @Test
    void browserSessionOpensShowsPingsAndStops() throws Exception {
        String id = Browser.startContext("session", Browser.CHROMIUM);
        assertEquals(404, Browser.send("GET", "/api/webdriver/unknown", null).statusCode());
        // 201 means a browser session was opened for the context.
        assertEquals(201, Browser.send("GET", "/api/webdriver/" + id, null).statusCode());
        // The session lists one page, at the page server's port.
        assertEquals(List.of("http://localhost:" + Browser.pagePort), Browser.read(id).getJsonArray("webAutTitleList").getList());
        assertEquals("ok", new JsonObject(Browser.send("GET", "/api/webdriver/read/" + id, null).body()).getString("status"));

        String image = new JsonObject(Browser.send("GET", "/api/webdriver/screenshot/" + id, null).body()).getString("base64Image");
        // A PNG file starts with one byte and then the letters PNG, so decoded bytes 1 to 3 must
        // read PNG.
        assertEquals("PNG", new String(java.util.Base64.getDecoder().decode(image), 1, 3));

        assertEquals(200, Browser.send("DELETE", "/api/webdriver/" + id, null).statusCode());
        // After the stop, read reports not active and a screenshot gives 404.
        assertEquals("not active", new JsonObject(Browser.send("GET", "/api/webdriver/read/" + id, null).body()).getString("status"));
        assertEquals(404, Browser.send("GET", "/api/webdriver/screenshot/" + id, null).statusCode());
    }

    @Test
    void aBrowserMissingFromTheShippedDriverListIsNotFound() throws Exception {
        // projectId is shared through Browser, so it is restored in finally for the other tests.
        String configured = Browser.projectId;
        // A new project under the test home, which has no driver named Lynx.
        Browser.projectId = new JsonObject(TestServer.send("POST", "/api/workspace/project", new JsonObject().put("name", "shipped")
                .put("location", TestServer.home().resolve("shipped").toString()).encode()).body()).getString("id");
        try {
            String id = Browser.startContext("lynx", "Lynx");
            var started = Browser.send("GET", "/api/webdriver/" + id, null);
            // Opening the session fails with 404 and names the missing driver.
            assertEquals(404, started.statusCode());
            assertTrue(started.body().contains("Configuration for driver 'Lynx' not found"), started.body());
        } finally {
            Browser.projectId = configured;
        }
    }

    @Test
    void watchdogDropsAClosedBrowser() throws Exception {
        String id = Browser.startContext("watchdog", Browser.CHROMIUM);
        assertEquals(201, Browser.send("GET", "/api/webdriver/" + id, null).statusCode());
        // closing the last tab quits the browser behind the context's back
        assertEquals("Closed the browser", Browser.act(id, "web-browser", "web-close-tab", "", "").getString("message"));
        long deadline = System.currentTimeMillis() + 15_000;
        // Polls every 250 ms for up to 15 seconds until the watchdog empties the page list.
        while (!Browser.read(id).getJsonArray("webAutTitleList").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
        }
        assertTrue(Browser.read(id).getJsonArray("webAutTitleList").isEmpty());
    }

    @Test
    void actionListReadsTheAnnotationsOfTheActionPacks() throws Exception {
        JsonObject packs = new JsonObject(Browser.send("GET", "/api/action", null).body());
        // The set of pack names is the failure message, so a mismatch shows what came back.
        assertTrue(packs.fieldNames().containsAll(List.of("Web browser actions", "Common actions", "File actions", "Accessibility actions")), packs.fieldNames().toString());
        JsonObject browser = packs.getJsonArray("Web browser actions").stream().map(JsonObject.class::cast)
                .filter(action -> "web-browser".equals(action.getString("actionId"))).findFirst().orElseThrow();
        assertEquals("Web browser", browser.getString("name"));
        JsonObject resize = browser.getJsonArray("subActions").stream().map(JsonObject.class::cast)
                .filter(sub -> "web-resize".equals(sub.getString("subActionId"))).findFirst().orElseThrow();
        // Maximize is the first option of web-resize, and its initial value is the string false.
        JsonObject maximize = resize.getJsonArray("options").getJsonObject(0);
        assertEquals("Maximize", maximize.getString("name"));
        assertEquals("Boolean", maximize.getString("type"));
        assertEquals("false", maximize.getString("initialValue"));
    }

    @Test
    void hooksFireAroundDriverStartWebActionsAndStop() throws Exception {
        String id = Browser.startContext("hooked", PROVIDED);
        assertEquals(201, Browser.send("GET", "/api/webdriver/" + id, null).statusCode());
        // A timed pause of 1, whose INFO result the after hook records.
        assertEquals("INFO", Browser.act(id, "web-wait", "web-wait-timed-pause", "", "1").getString("result"));
        assertEquals(200, Browser.send("DELETE", "/api/test/" + id, null).statusCode());
        // FIRED is static and shared, so this exact list expects that no other context has fired
        // these hooks; driver started 1 carries the page count.
        assertEquals(List.of("context started hooked", "driver starting", "driver started 1",
                "before web-wait-timed-pause", "after web-wait-timed-pause INFO",
                "driver stopping", "driver stopped", "context stopping"), RecordingHooks.FIRED);
    }
}
