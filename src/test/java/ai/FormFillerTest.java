package ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The form filler through POST /api/ai/form-filler on a page open in headless Chromium. */
class FormFillerTest {

    @Test
    void fillsTheFormOnThePage() throws Exception {
        byte[] page;
        try (var in = FormFillerTest.class.getResourceAsStream("/ai/form.html")) {
            page = in.readAllBytes();
        }
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        // the driver is given by path, so Selenium Manager never runs
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        Project project = Project.create("forms");
        JsonArray arguments = new JsonArray().add("--headless").add("--no-sandbox").add("--disable-gpu")
                .add("--disable-background-networking").add("--disable-component-update").add("--no-first-run");
        assertEquals(200, project.send("PUT", "/api/webdriver", new JsonObject().put("drivers", new JsonArray().add(new JsonObject()
                .put("displayName", "chromium").put("browserName", "chrome").put("capabilities", new JsonObject()).put("arguments", arguments)))
                .encode()).statusCode());
        HttpResponse<String> started = project.send("POST", "/api/test/forms", new JsonObject()
                .put("baseUrl", "http://localhost:" + site.getAddress().getPort())
                .put("webAUTPreferences", new JsonObject().put("browser", "chromium").put("downloadDrivers", true))
                .put("securitySettings", new JsonObject()).encode());
        assertEquals(201, started.statusCode(), started.body());
        String ctx = new JsonObject(started.body()).getString("id");
        try {
            assertEquals(201, project.send("GET", "/api/webdriver/" + ctx, null).statusCode());
            JsonObject navigate = new JsonObject().put("contextId", ctx).put("webAction", new JsonObject()
                    .put("actionId", "web-browser").put("subActionId", "web-navigate")
                    .put("object", new JsonObject().put("type", "flat").put("object", ""))
                    .put("testdata", new JsonObject().put("data", "/form.html")).put("options", new JsonArray()).put("takeScreenshot", "-1"));
            assertEquals(200, project.send("PUT", "/api/v2/action", navigate.encode()).statusCode());

            // one step per field and button in page order, each with its locator, label and value
            JsonObject result = fill(project, ctx, new JsonArray().add("ALLOW_ELEMENT_TEXT_FIELDS").add("ALLOW_ELEMENT_DROPDOWNS")
                    .add("ALLOW_ELEMENT_CHECKBOXES").add("ALLOW_ELEMENT_BUTTONS"), new JsonArray().add("name").add("id"));
            assertEquals("Sign up", result.getString("title"));
            Map<String, String> values = new LinkedHashMap<>();
            List<String> descriptions = new ArrayList<>();
            result.getJsonArray("steps").forEach(step -> {
                JsonObject web = ((JsonObject) step).getJsonObject("webAction");
                values.put(web.getJsonObject("object").getString("object"), web.getJsonObject("testdata").getString("data"));
                descriptions.add(web.getString("userDescription"));
            });
            assertEquals(List.of("name=name", "name=mail", "name=phone", "name=country", "name=terms", "id=send"), List.copyOf(values.keySet()));
            assertEquals(List.of("Type text in Name", "Type text in Email", "Type text in Phone", "Select choice for Country", "Select Terms",
                    "Submit on Send"), descriptions);
            assertEquals("Netherlands", values.get("name=country"));
            assertEquals("${random.name()}", values.get("name=name"));
            assertEquals("${random.internet.emailAddress(en)}", values.get("name=mail"));
            assertTrue(values.get("name=phone").matches("06-[0-9]{8}"), values.get("name=phone"));

            // without a preferred order the default one (name first) is used; each switch selects its own elements
            JsonArray fields = fill(project, ctx, new JsonArray().add("ALLOW_ELEMENT_TEXT_FIELDS"), null).getJsonArray("steps");
            assertEquals(3, fields.size());
            assertEquals("name=name", fields.getJsonObject(0).getJsonObject("webAction").getJsonObject("object").getString("object"));
            JsonArray dropdowns = fill(project, ctx, new JsonArray().add("ALLOW_ELEMENT_DROPDOWNS"), null).getJsonArray("steps");
            assertEquals(1, dropdowns.size());
            assertEquals("name=country", dropdowns.getJsonObject(0).getJsonObject("webAction").getJsonObject("object").getString("object"));
        } finally {
            project.send("DELETE", "/api/test/" + ctx, null);
            site.stop(0);
        }
    }

    private static JsonObject fill(Project project, String ctx, JsonArray features, JsonArray order) throws Exception {
        HttpResponse<String> filled = project.send("POST", "/api/ai/form-filler", new JsonObject().put("contextId", ctx)
                .put("features", features).put("prefferedLocationSortOrder", order).encode());
        assertEquals(201, filled.statusCode(), filled.body());
        return new JsonObject(filled.body());
    }
}
