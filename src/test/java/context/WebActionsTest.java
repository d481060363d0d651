/*
 * Runs web, common, file and accessibility actions of one test context in a headless Chromium and
 * checks each step's result, its message and the context state it leaves behind. openBrowser
 * prepares everything through Browser, shortens showObjectTimeout, starts the context and opens
 * its browser session. Every test then uses that single context after openPage navigates back to
 * /page.html, so cookies, tabs and buffers left by one test are still there for the next. Steps go
 * through Browser.act; pass and info assert the expected result with the server's message as
 * failure text, and buffer reads a stored variable back through GET /api/test/:id.
 */
package context;

import static context.Browser.act;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import webApp.Starter;

/**
 * The web actions through PUT /api/v2/action on one headless Chromium, against pages served on
 * localhost.
 */
class WebActionsTest {

    /**
     * The one context id used by every test, ended in closeBrowser.
     */
    private static String ctx;

    @BeforeAll
    static void openBrowser() throws Exception {
        Browser.setUp(new JsonObject().put("drivers", new JsonArray().add(Browser.chromiumDriver(Browser.CHROMIUM))));
        // a failing step is retried for this many seconds (the server setting showObjectTimeout)
        Starter.config.put("showObjectTimeout", 3);
        ctx = Browser.startContext("web", Browser.CHROMIUM);
        // The GET on /api/webdriver/:id must answer 201 Created before any step can run in the
        // browser.
        assertEquals(201, Browser.send("GET", "/api/webdriver/" + ctx, null).statusCode());
    }

    @AfterAll
    static void closeBrowser() throws Exception {
        // DELETE ends the context after all tests.
        assertEquals(200, Browser.send("DELETE", "/api/test/" + ctx, null).statusCode());
    }

    @BeforeEach
    void openPage() throws Exception {
        // a path is opened on the base URL of the context
        assertEquals("INFO", act(ctx, "web-browser", "web-navigate", "", "/page.html").getString("result"));
    }

    /**
     * Verification steps answer PASS when they hold, other actions INFO, as the tests below use
     * them.
     */
    private static void pass(JsonObject step) {
        assertEquals("PASS", step.getString("result"), step.getString("message"));
    }

    private static void info(JsonObject step) {
        assertEquals("INFO", step.getString("result"), step.getString("message"));
    }

    private static Object buffer(String name) throws Exception {
        // Buffers are the context's variables, read fresh from the server on each call.
        return Browser.read(ctx).getJsonObject("buffers").getValue(name);
    }

    @Test
    void browserTabsWindowsAndFrames() throws Exception {
        // The URL check compares the full address, host and page server port included.
        pass(act(ctx, "web-verify", "web-verify-url", "", "http://localhost:" + Browser.pagePort + "/page.html"));
        // A new tab opens a bare path on the base URL and becomes the current tab, as the title
        // check shows.
        info(act(ctx, "web-browser", "web-new-tab", "", "/page2.html"));
        pass(act(ctx, "web-verify", "web-verify-title", "", "Second page"));
        // Tabs are switched by their page title.
        info(act(ctx, "web-browser", "web-switch-to-tab", "", "Main page"));
        pass(act(ctx, "web-verify", "web-verify-title", "", "Main page"));
        info(act(ctx, "web-browser", "web-switch-to-tab", "", "Second page"));
        // Closing acts on the current tab, Second page, so switching to it afterwards gives ERROR.
        assertEquals("Closed the tab", act(ctx, "web-browser", "web-close-tab", "", "").getString("message"));
        assertEquals("ERROR", act(ctx, "web-browser", "web-switch-to-tab", "", "Second page").getString("result"));
        // Returns to the main page so the remaining steps run there.
        info(act(ctx, "web-browser", "web-switch-to-tab", "", "Main page"));
        // Resize data is width x height in pixels.
        info(act(ctx, "web-browser", "web-resize", "", "800x600"));
        info(act(ctx, "web-browser", "web-refresh", "", ""));
        // the element inside the iframe is found
        pass(act(ctx, "web-verify", "web-verify-text-and-value", "id=inframe", "inside"));
    }

    @Test
    void mouseAndKeyboard() throws Exception {
        info(act(ctx, "web-keyboard", "web-keyboard-type-text", "id=name", "abc"));
        info(act(ctx, "web-mouse", "web-mouse-click", "id=btn", ""));
        // The page writes the clicked text together with the typed name into out.
        pass(act(ctx, "web-verify", "web-verify-text-and-value", "id=out", "clicked abc"));
        info(act(ctx, "web-mouse", "web-mouse-double-click", "id=dbl", ""));
        pass(act(ctx, "web-verify", "web-verify-text-and-value", "id=out", "double"));
        // The option is chosen by its visible text B, while its value is b.
        info(act(ctx, "web-mouse", "web-mouse-select", "id=pick", "B"));
        // Data of the form "name = script" stores the script's return value in the buffer name,
        // here picked.
        info(act(ctx, "web-browser", "web-execute-javascript", "", "picked = return document.getElementById('pick').value"));
        assertEquals("b", buffer("picked"));
        info(act(ctx, "web-mouse", "web-mouse-hover", "id=btn", ""));
        info(act(ctx, "web-keyboard", "web-keyboard-type-special-key", "id=name", "TAB"));
    }

    @Test
    void waits() throws Exception {
        assertEquals("Waited 100 milliseconds", act(ctx, "web-wait", "web-wait-timed-pause", "", "100").getString("message"));
        // the text arrives 1.5 s after the page loads
        info(act(ctx, "web-wait", "web-wait-for-object", "id=late", "arrived"));
        // typed text is seen in a field, and a button is still read by its label
        info(act(ctx, "web-keyboard", "web-keyboard-type-text", "id=name", "typed"));
        // The Custom timeout option is in milliseconds.
        info(act(ctx, "web-wait", "web-wait-for-object", "id=name", "typed", new JsonObject().put("Custom timeout", 1000)));
        info(act(ctx, "web-wait", "web-wait-for-object", "id=btn", "Go", new JsonObject().put("Custom timeout", 1000)));
    }

    @Test
    void verificationsOfNodes() throws Exception {
        pass(act(ctx, "web-verify", "web-verify-object-presence", "id=head", ""));
        // The Not present option turns the check around, so a missing element passes.
        pass(act(ctx, "web-verify", "web-verify-object-presence", "id=missing", "", new JsonObject().put("Not present", true)));
        // Is not turns the text check around: the heading is not Bye.
        pass(act(ctx, "web-verify", "web-verify-text-and-value", "id=head", "Bye", new JsonObject().put("Is not", true)));
        // The data is the expected number of matches, three elements of class item.
        pass(act(ctx, "web-verify", "web-verify-count", "cssSelector=.item", "3"));
        pass(act(ctx, "web-verify", "web-verify-text-and-value", "xpath=//li[2]", "two"));
        // Attribute data is name=value, compared with the attribute as written.
        pass(act(ctx, "web-verify", "web-verify-attribute", "id=link", "href=/page2.html"));
        // is-equal-to compares the object and data texts directly, with no element involved.
        pass(act(ctx, "web-verify", "web-verify-is-equal-to", "a", "a"));
    }

    @Test
    void missingElementComesBackAsError() throws Exception {
        // The missing element is retried for showObjectTimeout seconds before the step gives
        // ERROR.
        JsonObject step = act(ctx, "web-mouse", "web-mouse-click", "id=missing", "");
        assertEquals("ERROR", step.getString("result"));
        assertEquals("Unable to locate element by: id=missing", step.getString("message"));
        // A count that is found but differs gives FAIL, not ERROR: only a step that cannot run is
        // an error.
        assertEquals("FAIL", act(ctx, "web-verify", "web-verify-count", "cssSelector=.item", "2").getString("result"));
    }

    @Test
    void extractionsIntoVariables() throws Exception {
        // With a locator, the element's text goes into the buffer named by the data; without one,
        // the data is "name = value".
        info(act(ctx, "web-set-variable", "", "id=head", "heading"));
        info(act(ctx, "web-set-variable", "", "", "greeting = hi there"));
        assertEquals("Hello", buffer("heading"));
        assertEquals("hi there", buffer("greeting"));
        // a variable in the data is replaced by its value
        pass(act(ctx, "web-verify", "web-verify-text-and-value", "id=head", "${heading}"));
    }

    @Test
    void cookiesAndLocalStorage() throws Exception {
        // The object holds the cookie as name=value.
        info(act(ctx, "web-cookie", "web-cookie-create", "flavour=choc", ""));
        pass(act(ctx, "web-verify", "web-verify-cookie", "", "flavour=choc"));
        info(act(ctx, "web-cookie", "web-cookie-delete", "flavour", ""));
        // a cookie is found by its name and the one option given
        info(act(ctx, "web-cookie", "web-cookie-create", "flavour=mint", "path=/"));
        info(act(ctx, "web-cookie", "web-cookie-delete", "flavour", "path=/"));
        // An empty document.cookie shows both cookies are gone.
        info(act(ctx, "web-browser", "web-execute-javascript", "", "cookies = return document.cookie"));
        assertEquals("", buffer("cookies"));

        // A number returned by the script is stored as a number, so the buffer equals the integer
        // 2.
        info(act(ctx, "web-browser", "web-execute-javascript", "", "stored = localStorage.setItem('k', 'v'); localStorage.setItem('l', 'w'); return localStorage.length"));
        assertEquals(2, buffer("stored"));
        // Deleting k alone leaves only l, as the join below shows.
        info(act(ctx, "web-local-storage", "web-local-storage-delete", "", "k"));
        info(act(ctx, "web-browser", "web-execute-javascript", "", "left = return Object.keys(localStorage).join()"));
        assertEquals("l", buffer("left"));
        info(act(ctx, "web-local-storage", "web-local-storage-delete-all", "", ""));
        info(act(ctx, "web-browser", "web-execute-javascript", "", "left = return localStorage.length"));
        assertEquals(0, buffer("left"));
    }

    @Test
    void alerts() throws Exception {
        // The button opens a confirm dialog with the text Sure?, whose text store-text saves in
        // alertText.
        info(act(ctx, "web-mouse", "web-mouse-click", "id=alert", ""));
        info(act(ctx, "web-alert", "web-alert-store-text", "", "alertText"));
        assertEquals("Sure?", buffer("alertText"));
        info(act(ctx, "web-mouse", "web-mouse-click", "id=alert", ""));
        info(act(ctx, "web-alert", "web-alert-accept", "", ""));
        // The page writes the dialog's answer into out: true after accept, false after cancel.
        pass(act(ctx, "web-verify", "web-verify-text-and-value", "id=out", "true"));
        info(act(ctx, "web-mouse", "web-mouse-click", "id=alert", ""));
        info(act(ctx, "web-alert", "web-alert-cancel", "", ""));
        pass(act(ctx, "web-verify", "web-verify-text-and-value", "id=out", "false"));
    }

    @Test
    void javaScriptInPageAndOnServer() throws Exception {
        // A browser script gets the located element as arguments[0].
        info(act(ctx, "web-browser", "web-execute-javascript", "id=head", "tag = return arguments[0].tagName"));
        assertEquals("H1", buffer("tag"));
        // com-execute-javascript evaluates the data on the server and stores the result as text in
        // the buffer named by the object: 1 + 2 + 3 gives "6".
        info(act(ctx, "com-javascript", "com-execute-javascript", "sum", "[1, 2, 3].reduce((a, b) => a + b)"));
        assertEquals("6", buffer("sum"));
        // An expression that evaluates to undefined gives ERROR.
        assertEquals("ERROR", act(ctx, "com-javascript", "com-execute-javascript", "sum", "undefined").getString("result"));
    }

    @Test
    void regularExpressionsAndBuffers() throws Exception {
        // The object names the buffer and the data is the pattern the generated value must match.
        info(act(ctx, "com-regex", "com-regex-generate-value", "code", "[A-Z]{3}-\\d{2}"));
        assertTrue(buffer("code").toString().matches("[A-Z]{3}-\\d{2}"), buffer("code").toString());
        // For verify the object is the pattern and the data the value, here the buffer just
        // filled.
        pass(act(ctx, "com-regex", "com-regex-verify", "[A-Z]{3}-\\d{2}", "${code}"));
        info(act(ctx, "com-regex", "com-regex-generate-value-not-matching", "other", "[a-z]+"));
        assertTrue(!buffer("other").toString().matches("[a-z]+"));
        // a buffer is translated in a sentence by the context
        JsonObject translated = new JsonObject(Browser.send("PUT", "/api/test/variables/" + ctx, "code is ${code}").body());
        assertEquals("code is " + buffer("code"), translated.getString("translation"));
    }

    @Test
    void downloadFolderAndWaitingForADownload() throws Exception {
        Path folder = support.TestServer.home().resolve("downloads");
        // The step creates the download folder if it does not exist.
        info(act(ctx, "files-setup-download-path", "files-setup-download-path", "", folder.toString()));
        assertTrue(Files.isDirectory(folder));
        info(act(ctx, "web-mouse", "web-mouse-click", "id=dl", ""));
        // The wait starts after 300 ms and gives up after 10 s.
        JsonObject waited = act(ctx, "files-wait-for-download-complete", "files-wait-for-download-complete", "", "",
                new JsonObject().put("Start delay (milliseconds)", 300).put("Timeout (milliseconds)", 10000));
        assertEquals("All downloads completed", waited.getString("message"));
        assertEquals("downloaded content\n", Files.readString(folder.resolve("file.txt")));
        // The first download recorded on the context holds the file's path and its done flag.
        JsonObject download = Browser.read(ctx).getJsonArray("downloadedFiles").getJsonObject(0);
        assertEquals(folder.resolve("file.txt").toString(), download.getString("filePath"));
        assertTrue(download.getBoolean("done"));
    }

    @Test
    void accessibilityScanAndVerification() throws Exception {
        // a page without frames: for frames axe-core opens and closes a tab of its own
        info(act(ctx, "web-browser", "web-navigate", "", "/page2.html"));
        JsonObject scan = act(ctx, "acc-scan", "acc-scan-web-page", "", "");
        assertEquals("The scan has been executed.", scan.getString("message"));
        // Each scan adds one report to the context, and this is the first.
        assertEquals(1, Browser.read(ctx).getJsonArray("accessibilityReports").size());
        // The page has no image without alt text, so the image-alt rule passes.
        pass(act(ctx, "acc-verify", "acc-verify-rule", "", "image-alt"));
        // the page's content outside landmarks breaks the rule "region"
        JsonObject violations = act(ctx, "acc-verify", "acc-verify-no-violations", "", "");
        assertEquals("FAIL", violations.getString("result"));
        assertTrue(violations.getString("message").contains("region"), violations.getString("message"));
    }

    @Test
    void webElements() throws Exception {
        JsonObject filter = new JsonObject().put("contextId", ctx).put("filters", new JsonArray().add(new JsonObject().put("value", "li")));
        // A filter value of li and the strategy className=item both find the three list items.
        assertEquals(3, new JsonObject(Browser.send("POST", "/api/webelement/countByFilter", filter.encode()).body()).getInteger("count"));
        JsonObject byStrategy = new JsonObject().put("contextId", ctx).put("strategy", "className=item");
        assertEquals(3, new JsonObject(Browser.send("POST", "/api/webelement/countByStrategy", byStrategy.encode()).body()).getInteger("count"));

        // With showHidden false, hidden buttons are left out of the list.
        JsonObject list = new JsonObject().put("contextId", ctx).put("showHidden", false)
                .put("filters", new JsonArray().add(new JsonObject().put("value", "button")));
        JsonArray buttons = new JsonObject(Browser.send("POST", "/api/webelement/list", list.encode()).body()).getJsonArray("webElementList");
        assertEquals(3, buttons.size());
        JsonObject go = buttons.stream().map(JsonObject.class::cast).filter(b -> "Go".equals(b.getString("text"))).findFirst().orElseThrow();
        // The Go button is located uniquely by its id btn.
        assertTrue(go.getJsonArray("webElementLocations").contains(new JsonObject().put("by", "id").put("location", "btn").put("numberOfFoundElements", 1)), go.encode());
        assertTrue(go.getString("image").length() > 0);

        // The index is sent as a string and picks one of the matches of the listed strategies.
        JsonObject shot = new JsonObject().put("contextId", ctx).put("index", "2")
                .put("WebElementLocationStrategies", new JsonArray().add(new JsonObject().put("by", "className").put("location", "item")));
        JsonObject screenshot = new JsonObject(Browser.send("POST", "/api/webelement/screenshot", shot.encode()).body());
        assertEquals(3, screenshot.getInteger("indexSize"));
        // A PNG file starts with one byte followed by the letters PNG, so bytes 1 to 3 of the
        // decoded image read PNG.
        assertEquals("PNG", new String(Base64.getDecoder().decode(screenshot.getString("screenshot")), 1, 3));
        shot.put("index", "4");
        // Index 4 has no element among the three matches, so the screenshot request answers 404.
        assertEquals(404, Browser.send("POST", "/api/webelement/screenshot", shot.encode()).statusCode());
        // a CSS selector combined with another locator
        shot.put("index", "1").getJsonArray("WebElementLocationStrategies").add(new JsonObject().put("by", "cssSelector").put("location", "li"));
        assertEquals(3, new JsonObject(Browser.send("POST", "/api/webelement/screenshot", shot.encode()).body()).getInteger("indexSize"));

        // a step's full-page screenshot holds a page taller than the window
        JsonObject step = Browser.step(ctx, "web-browser", "web-execute-javascript", "", "tall = document.body.style.height = '3000px'", null);
        // Setting takeScreenshot to "1" makes this step return a screenshot.
        step.getJsonObject("webAction").put("takeScreenshot", "1");
        String taken = Browser.act(step).getJsonObject("webAction").getString("screenshot");
        // A height of at least 3000 pixels shows the whole page was captured, not just the window.
        assertTrue(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(taken))).getHeight() >= 3000);

        JsonArray locators = new JsonArray(Browser.send("GET", "/api/webelement/locators", null).body());
        // The locator names offered include at least id, cssSelector and className.
        assertTrue(locators.contains("id") && locators.contains("cssSelector") && locators.contains("className"), locators.encode());
    }

    @Test
    void basicAuthenticationAndNetworkTracking() throws Exception {
        // a page behind basic authentication, answered only for user:secret
        com.sun.net.httpserver.HttpServer guarded = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        guarded.createContext("/guarded", exchange -> {
            byte[] body = "welcome".getBytes();
            if (!("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes())).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"josf\"");
                body = "denied".getBytes();
            }
            // Only "welcome" is 7 bytes long, so the length chooses 200 for the right credentials
            // and 401 for "denied", which is 6.
            exchange.sendResponseHeaders(body.length == 7 ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        guarded.start();
        try {
            // Credentials are given before navigating, so the guarded page is answered with
            // welcome.
            info(act(ctx, "web-alert", "web-alert-authenticate", "", "user:secret"));
            // Tracking starts before the navigation, so the guarded exchange is recorded.
            info(act(ctx, "web-browser", "web-start-network-tracking", "", ""));
            info(act(ctx, "web-browser", "web-navigate", "", "http://localhost:" + guarded.getAddress().getPort() + "/guarded"));
            info(act(ctx, "web-browser", "web-execute-javascript", "", "text = return document.body.innerText"));
            assertEquals("welcome", buffer("text"));
            // The options filter the recorded exchanges by request path and response status.
            info(act(ctx, "web-browser", "web-collect-network", "", "", new JsonObject().put("Request path", "/guarded").put("Response status code", "200")));
            // the found exchange becomes the context's last API request/response pair
            JsonArray pairs = Browser.read(ctx).getJsonArray("apiResponses");
            // The collected exchange is the last pair in the list.
            JsonObject pair = pairs.getJsonObject(pairs.size() - 1);
            assertEquals("/guarded", pair.getJsonObject("sentRequest").getString("path"));
            assertEquals("welcome", pair.getJsonObject("response").getJsonObject("body").getString("content"));
            // With no exchange on /absent, collecting gives FAIL.
            assertEquals("FAIL", act(ctx, "web-browser", "web-collect-network", "", "", new JsonObject().put("Request path", "/absent")).getString("result"));
            info(act(ctx, "web-browser", "web-stop-network-tracking", "", ""));
        } finally {
            // The guarded server is stopped even when an assertion fails.
            guarded.stop(0);
        }
    }
}
