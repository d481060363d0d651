package workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.TestServer;

/**
 * Workspace, project, settings and house-keeping routes, each through the started server.
 */
class WorkspaceRoutesTest {

    /**
     * Set once before all tests and shared by every request built here by hand; TestServer.send
     * covers the rest.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = TestServer.start();
    }

    /**
     * Projects live under TestServer.home()/josf-projects, the same folder projectLifecycle
     * expects as the default location.
     */
    private static Path folder(String name) {
        return TestServer.home().resolve("josf-projects").resolve(name);
    }

    /**
     * The body may be the flat {"name","location"} form or the nested {"project",...} form. Either
     * way the answer must be 200 and echo the name, and the new project's id is returned.
     */
    private static String createProject(String name, String body) throws Exception {
        HttpResponse<String> created = TestServer.send("POST", "/api/workspace/project", body);
        assertEquals(200, created.statusCode(), created.body());
        JsonObject project = new JsonObject(created.body());
        assertEquals(name, project.getString("name"));
        return project.getString("id");
    }

    private static String createProject(String name) throws Exception {
        return createProject(name, new JsonObject().put("name", name).put("location", folder(name).toString()).encode());
    }

    /**
     * Routes that act on one project take it from the project-id header. A null body sends no body
     * at all.
     */
    private static HttpResponse<String> withProject(String method, String path, String projectId, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("project-id", projectId)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Hand-built multipart request with a single "file" part. The content must not contain the
     * boundary text. A null projectId leaves the header out, as licence validation needs.
     */
    private static HttpResponse<String> upload(String path, String projectId, String fileName, String content) throws Exception {
        String boundary = "josfboundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("content-type", "multipart/form-data; boundary=" + boundary)
                .PUT(HttpRequest.BodyPublishers.ofString(body));
        if (projectId != null) {
            request.header("project-id", projectId);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Reads the whole workspace again on every call, so each assertion sees the server's state
     * after the last change. Gives null once the id is gone, for example after a delete.
     */
    private static JsonObject projectInWorkspace(String id) throws Exception {
        JsonArray projects = new JsonObject(TestServer.send("GET", "/api/workspace", null).body()).getJsonArray("projects");
        return projects.stream().map(JsonObject.class::cast).filter(p -> id.equals(p.getString("id"))).findFirst().orElse(null);
    }

    /**
     * Sorted, so the assertions do not depend on the order the server lists items in.
     */
    private static List<String> ids(JsonArray items) {
        return items.stream().map(item -> ((JsonObject) item).getString("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void projectLifecycle() throws Exception {
        JsonObject location = new JsonObject(TestServer.send("GET", "/api/workspace/project-default-location", null).body());
        assertEquals(TestServer.home().resolve("josf-projects").toString(), location.getString("location"));

        String id = createProject("shop");
        Path dir = folder("shop");
        assertTrue(Files.exists(dir.resolve("project.json")));
        assertTrue(Files.exists(dir.resolve("settings/settings.json")));
        // A new project gets version 3.2.0, the same value /api/version and step migration report.
        assertEquals("3.2.0", projectInWorkspace(id).getString("version"));

        assertEquals(204, TestServer.send("PUT", "/api/workspace/project",
                new JsonObject().put("id", id).put("name", "webshop").put("location", dir.toString()).encode()).statusCode());
        assertEquals("webshop", projectInWorkspace(id).getString("name"));

        assertEquals(204, withProject("PUT", "/api/workspace/project/description", id, "Checks the web shop").statusCode());
        assertEquals("Checks the web shop", Files.readString(dir.resolve("README.md")));
        assertEquals("Checks the web shop", projectInWorkspace(id).getString("description"));

        // Overwriting project.json with an older version shows the workspace reads the version
        // from the file, and that PATCH upgrades it back to 3.2.0.
        Files.writeString(dir.resolve("project.json"), "{\"projectVersion\":\"0.9.0\"}");
        assertEquals("0.9.0", projectInWorkspace(id).getString("version"));
        assertEquals(204, TestServer.send("PATCH", "/api/workspace/project/" + id, null).statusCode());
        assertEquals("3.2.0", projectInWorkspace(id).getString("version"));
        // An id that is not in the workspace is a 400, not a 204.
        assertEquals(400, TestServer.send("PATCH", "/api/workspace/project/unknown", null).statusCode());

        String ai = "{\"platform\":\"openai\",\"enabled\":true,\"modelName\":\"gpt-4o\",\"apiKey\":\"k\"}";
        assertEquals(204, withProject("PUT", "/api/workspace/ai", id, ai).statusCode());
        assertEquals("gpt-4o", projectInWorkspace(id).getJsonObject("aiSettings").getString("modelName"));
        // A platform outside the known ones is refused with 422, not stored.
        assertEquals(422, withProject("PUT", "/api/workspace/ai", id, "{\"platform\":\"nowhere\"}").statusCode());

        assertEquals(204, TestServer.send("DELETE", "/api/workspace/project/" + id, null).statusCode());
        assertNull(projectInWorkspace(id));
    }

    @Test
    void creationKeepsChosenTypeAndEnabledProxy() throws Exception {
        // Nested form: the project, an enabled proxy and an explicit project type, all in one
        // body.
        String body = new JsonObject()
                .put("project", new JsonObject().put("name", "outsystems").put("location", folder("nested/outsystems").toString()))
                .put("proxy", new JsonObject().put("proxyHost", "localhost").put("proxyPort", 3128).put("isEnabled", true))
                .put("projectType", "OUTSYSTEMS_PLATFORM").encode();
        String id = createProject("outsystems", body);
        JsonObject settings = new JsonObject(withProject("GET", "/api/settings", id, null).body());
        assertEquals("OUTSYSTEMS_PLATFORM", settings.getString("projectType"));
        assertEquals(3128, settings.getJsonObject("securitySettings").getJsonObject("proxySettings").getInteger("proxyPort"));
        // a project object without proxy settings is created too
        createProject("noproxy", new JsonObject().put("project", new JsonObject().put("name", "noproxy")
                .put("location", folder("noproxy").toString())).encode());
    }

    @Test
    void concurrentCreationsGetDistinctIds() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // Eight creations in flight at once. The ids go into a Set, so any duplicate shows up as a
        // size below 8.
        List<CompletableFuture<HttpResponse<String>>> answers = IntStream.range(0, 8).mapToObj(i -> client.sendAsync(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/workspace/project"))
                        .POST(HttpRequest.BodyPublishers.ofString(new JsonObject().put("name", "parallel" + i)
                                .put("location", folder("parallel" + i).toString()).encode())).build(),
                HttpResponse.BodyHandlers.ofString())).collect(Collectors.toList());
        Set<String> ids = new HashSet<>();
        for (CompletableFuture<HttpResponse<String>> answer : answers) {
            // Waits at most 60 seconds for each answer, so a stuck server fails the test instead
            // of hanging it.
            ids.add(new JsonObject(answer.get(60, TimeUnit.SECONDS).body()).getString("id"));
        }
        assertEquals(8, ids.size());
        for (String id : ids) {
            assertTrue(projectInWorkspace(id).getString("name").startsWith("parallel"));
        }
    }

    @Test
    void prospectInformation() throws Exception {
        // The location is URL-encoded so its slashes travel inside a single path segment.
        JsonObject fresh = new JsonObject(TestServer.send("GET", "/api/workspace/project/"
                + URLEncoder.encode(folder("fresh").toString(), StandardCharsets.UTF_8), null).body());
        assertTrue(fresh.getBoolean("validLocation"));
        assertFalse(fresh.getBoolean("exists"));

        Path existing = folder("existing");
        Files.createDirectories(existing);
        Files.writeString(existing.resolve("project.json"), "{\"projectVersion\":\"0.8.0\"}");
        JsonObject josf = new JsonObject(TestServer.send("GET", "/api/workspace/project/"
                + URLEncoder.encode(existing.toString(), StandardCharsets.UTF_8), null).body());
        // A folder that holds a project.json but is not in the workspace counts as a JOSF
        // directory, and its project info is read from that file.
        assertTrue(josf.getBoolean("josfDirectory"));
        assertEquals("0.8.0", josf.getJsonObject("projectInfo").getString("projectVersion"));
        assertFalse(josf.getBoolean("hasValidLicence"));

        createProject("taken");
        JsonObject taken = new JsonObject(TestServer.send("GET", "/api/workspace/project/"
                + URLEncoder.encode(folder("taken").toString(), StandardCharsets.UTF_8), null).body());
        // A location already used by a registered project is not valid for a new one.
        assertFalse(taken.getBoolean("validLocation"));

        // A location under the test process's working directory is refused as well.
        String insideInstall = Paths.get("").toAbsolutePath().resolve("projects").toString();
        JsonObject inside = new JsonObject(TestServer.send("GET", "/api/workspace/project/"
                + URLEncoder.encode(insideInstall, StandardCharsets.UTF_8), null).body());
        assertFalse(inside.getBoolean("validLocation"));
    }

    @Test
    void settingsGetDefaultsOnFirstReadAndUpdate() throws Exception {
        String id = createProject("settings");
        Path file = folder("settings").resolve("settings/settings.json");
        // Leaves only an empty webAUTPreferences, so the read below has to fill in the defaults.
        Files.writeString(file, "{\"webAUTPreferences\":{}}");

        JsonObject read = new JsonObject(withProject("GET", "/api/settings", id, null).body());
        assertEquals("Chrome", read.getJsonObject("webAUTPreferences").getString("browser"));
        assertEquals("WEB_AUTOMATION", read.getString("projectType"));
        // The defaults are written back to the file, not just returned, including proxy port 8080.
        JsonObject written = new JsonObject(Files.readString(file));
        assertEquals("Chrome", written.getJsonObject("webAUTPreferences").getString("browser"));
        assertEquals(8080, written.getJsonObject("securitySettings").getJsonObject("proxySettings").getInteger("proxyPort"));

        String update = "{\"baseUrl\":\"http://localhost:1\",\"webAUTPreferences\":{\"browser\":\"Headless Chromium\"}}";
        assertEquals(200, withProject("PUT", "/api/settings", id, update).statusCode());
        JsonObject again = new JsonObject(withProject("GET", "/api/settings", id, null).body());
        assertEquals("http://localhost:1", again.getString("baseUrl"));
        assertEquals("Headless Chromium", again.getJsonObject("webAUTPreferences").getString("browser"));

        // settings written without the web preferences get them back on the next read
        assertEquals(200, withProject("PUT", "/api/settings", id, "{\"baseUrl\":\"http://localhost:2\"}").statusCode());
        HttpResponse<String> noWeb = withProject("GET", "/api/settings", id, null);
        assertEquals(200, noWeb.statusCode(), noWeb.body());
        assertEquals("Chrome", new JsonObject(noWeb.body()).getJsonObject("webAUTPreferences").getString("browser"));
    }

    @Test
    void driverListDefaultUpdateAndUpload() throws Exception {
        String id = createProject("drivers");
        JsonObject list = new JsonObject(withProject("GET", "/api/webdriver", id, null).body());
        JsonObject chromium = list.getJsonArray("drivers").stream().map(JsonObject.class::cast)
                .filter(d -> "Headless Chromium".equals(d.getString("displayName"))).findFirst().orElseThrow();
        // The Headless Chromium entry points at the system chromium binary and chromedriver.
        assertEquals("/usr/bin/chromium", chromium.getJsonObject("capabilities").getJsonObject("goog:chromeOptions").getString("binary"));
        assertEquals("/usr/bin/chromedriver", chromium.getString("driverPath"));
        assertTrue(Files.exists(folder("drivers").resolve("settings/driver-list.json")));

        String changed = "{\"drivers\":[{\"displayName\":\"Mine\",\"browserName\":\"chrome\",\"capabilities\":{}}],\"presentManualDrivers\":[]}";
        assertEquals(200, withProject("PUT", "/api/webdriver", id, changed).statusCode());
        JsonObject stored = new JsonObject(Files.readString(folder("drivers").resolve("settings/driver-list.json")));
        assertEquals("Mine", stored.getJsonArray("drivers").getJsonObject(0).getString("displayName"));
        // presentManualDrivers is not stored. It is worked out on each read, as the GET after the
        // upload shows.
        assertFalse(stored.containsKey("presentManualDrivers"));

        // Uploads land in web-drivers/chromedriver under the working directory, outside the test
        // home. The finally block removes only what this test created.
        Path driver = Paths.get("web-drivers", "chromedriver");
        boolean hadDriver = Files.exists(driver);
        boolean hadFolder = Files.exists(driver.getParent());
        try {
            // A file name that does not fit the type is refused with 417, and so is the opera
            // type.
            assertEquals(417, upload("/api/webdriver/update?type=chrome", id, "geckodriver", "x").statusCode());
            assertEquals(417, upload("/api/webdriver/update?type=opera", id, "operadriver", "x").statusCode());
            assertEquals(200, upload("/api/webdriver/update?type=chrome", id, "chromedriver", "#!/bin/sh\n").statusCode());
            // The uploaded driver is made executable so it can be started.
            assertTrue(Files.isExecutable(driver));
            JsonObject present = new JsonObject(withProject("GET", "/api/webdriver", id, null).body());
            assertTrue(present.getJsonArray("presentManualDrivers").contains("chrome"));
        } finally {
            if (!hadDriver) {
                Files.deleteIfExists(driver);
            }
            if (!hadFolder) {
                Files.deleteIfExists(driver.getParent());
            }
        }
    }

    @Test
    void versionLogsAndTelemetry() throws Exception {
        JsonObject version = new JsonObject(TestServer.send("GET", "/api/version", null).body());
        assertEquals("3.2.0", version.getString("version"));
        // The build date starts with a yyyy-MM-dd date followed by a space.
        assertTrue(version.getString("buildDate").matches("\\d{4}-\\d{2}-\\d{2} .*"));

        JsonArray logs = new JsonArray(TestServer.send("GET", "/api/logs", null).body());
        assertTrue(logs.contains("josf.log"), logs.encode());
        HttpResponse<String> log = TestServer.send("GET", "/api/logs/josf.log", null);
        assertEquals(200, log.statusCode());
        // Must match the startup line in the log letter for letter.
        assertTrue(log.body().contains("JOSF started succesfully"));
        // A name leading out of the log folder is a 400. A name that is simply missing is a 404.
        assertEquals(400, TestServer.send("GET", "/api/logs/..%2Fpom.xml", null).statusCode());
        assertEquals(404, TestServer.send("GET", "/api/logs/missing.log", null).statusCode());

        // The POST answers with the stored config itself.
        assertEquals("{\"enabled\":true}", TestServer.send("POST", "/api/telemetry/config", "{\"enabled\":true}").body());
        assertTrue(new JsonObject(TestServer.send("GET", "/api/telemetry/config", null).body()).getBoolean("enabled"));
        // Telemetry is kept in workspace.json, next to the projects, not in any one project.
        JsonObject workspace = new JsonObject(Files.readString(TestServer.home().resolve("josf-projects/workspace.json")));
        assertTrue(workspace.getJsonObject("telemetry").getBoolean("enabled"));
        assertEquals(200, TestServer.send("POST", "/api/telemetry/config", "{\"enabled\":false}").statusCode());
        assertFalse(new JsonObject(TestServer.send("GET", "/api/telemetry/config", null).body()).getBoolean("enabled"));
        assertEquals(422, TestServer.send("POST", "/api/telemetry/config", "not json").statusCode());
    }

    @Test
    void licenceCheckRefusesMadeUpFile() throws Exception {
        String id = createProject("licence");
        JsonObject licence = new JsonObject(withProject("GET", "/api/licence", id, null).body());
        assertFalse(licence.getBoolean("valid"));

        // Lines joined with CRLF, as a licence file would be, but with made-up content.
        String madeUp = "Acme\r\n" + Base64.getEncoder().encodeToString("[a][b][c][d]".getBytes()) + "\r\n";
        // Validation needs no project and refuses the file with 400. Installing it for a project
        // gives 417 and leaves settings and licence state untouched.
        assertEquals(400, upload("/api/licence/validate", null, "licence.key", madeUp).statusCode());
        assertEquals(417, upload("/api/licence", id, "licence.key", madeUp).statusCode());
        assertNull(new JsonObject(withProject("GET", "/api/settings", id, null).body()).getValue("licence"));
        assertFalse(new JsonObject(withProject("GET", "/api/licence", id, null).body()).getBoolean("valid"));
    }

    @Test
    void analysisOfStoredModels() throws Exception {
        String id = createProject("analysed");
        // Copies the stored project from the test resources into the new project's folder.
        // Files.copy without options throws if a target already exists.
        Path source = Paths.get(getClass().getResource("/workspace/stored-project").toURI());
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path target = folder("analysed").resolve(source.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
        }

        JsonObject maintenance = new JsonObject(withProject("GET", "/api/workspace/project-analysis/maintenance", id, null).body())
                .getJsonObject("maintenanceData");
        JsonArray testCases = maintenance.getJsonArray("testCases");
        assertEquals(List.of("tc1", "tc2"), ids(testCases));
        testCases.forEach(tc -> {
            JsonObject testCase = (JsonObject) tc;
            // Reasons are compared as lists, so their order is part of what is checked.
            List<Object> expected = "tc1".equals(testCase.getString("id")) ? List.of("notInPlaybook") : List.of("noTag", "empty");
            assertEquals(expected, testCase.getJsonArray("reasons").getList());
        });
        assertEquals(List.of("sd1"), ids(maintenance.getJsonArray("stepDefinitions")));
        assertEquals(List.of("act1", "pg1"), ids(maintenance.getJsonArray("pages")));
        assertEquals(List.of("empty", "notUsed"), maintenance.getJsonArray("datadriven").getJsonObject(0).getJsonArray("reasons").getList());

        JsonArray pages = new JsonArray(withProject("GET", "/api/workspace/project-analysis/maintenance/pages", id, null).body());
        assertEquals(List.of("act1", "pg1"), ids(pages));

        JsonObject migration = new JsonObject(withProject("GET", "/api/workspace/project-analysis/migration", id, null).body())
                .getJsonObject("migrationData");
        // Only tc1 and pg2 need migration, so items can appear in the maintenance lists without
        // appearing here.
        assertTrue(migration.getBoolean("needsMigration"));
        assertEquals(List.of("tc1"), ids(migration.getJsonArray("testCases")));
        assertEquals(List.of("pg2"), ids(migration.getJsonArray("pages")));
    }

    @Test
    void stepAndGroupConditionMigration() throws Exception {
        // A step saved at 2.17.0 comes back at 3.2.0 and keeps its action.
        HttpResponse<String> migrated = TestServer.send("PATCH", "/api/migrate/test-step",
                "{\"version\":\"2.17.0\",\"webAction\":{\"actionId\":\"web-wait\",\"subActionId\":\"web-wait-timed-pause\"}}");
        assertEquals(200, migrated.statusCode());
        JsonObject step = new JsonObject(migrated.body());
        assertEquals("3.2.0", step.getString("version"));
        assertEquals("web-wait", step.getJsonObject("webAction").getString("actionId"));

        // An empty actionId is refused with 422, and the message names the action by its
        // actionName.
        HttpResponse<String> unknown = TestServer.send("PATCH", "/api/migrate/test-step",
                "{\"webAction\":{\"actionId\":\"\",\"actionName\":\"No such action\"}}");
        assertEquals(422, unknown.statusCode());
        assertTrue(unknown.body().contains("No such action"));

        String condition = "{\"conditionType\":{\"value\":\"loop\",\"viewValue\":\"Loop\"},\"maxLoop\":\"3\",\"stopAfterFail\":true}";
        JsonObject group = new JsonObject(TestServer.send("PATCH", "/api/migrate/group-condition", condition).body());
        assertEquals("3", group.getString("maxLoop"));
        assertEquals("loop", group.getJsonObject("conditionType").getString("value"));
        // Malformed JSON gives 422 rather than a server error.
        assertEquals(422, TestServer.send("PATCH", "/api/migrate/group-condition", "{\"maxLoop\":[").statusCode());
    }

    @Test
    void jsonParameterization() throws Exception {
        // The JSON to parameterize is sent Base64-encoded and comes back the same way.
        String original = Base64.getEncoder().encodeToString(
                "{\"user\":{\"name\":\"Ann\",\"age\":30,\"tags\":[\"a\",\"b\"]},\"ok\":true}".getBytes());
        HttpResponse<String> reset = TestServer.send("POST", "/api/parameterize/json",
                new JsonObject().put("original", original).put("reset", true).put("minifyArrays", true).encode());
        assertEquals(200, reset.statusCode());
        JsonObject answer = new JsonObject(reset.body());
        // Number and boolean placeholders come back unquoted, for example "age":${User.Age}, which
        // is not valid JSON. They are replaced with literals before parsing. Keys turn into
        // capitalised dotted paths, and with minifyArrays the array keeps a single placeholder.
        JsonObject parameterized = new JsonObject(new String(Base64.getDecoder().decode(answer.getString("parameterized")))
                .replace("${User.Age}", "0").replace("${Ok}", "false"));
        assertEquals("${User.Name}", parameterized.getJsonObject("user").getString("name"));
        assertEquals(new JsonArray().add("${Tags.[0]}"), parameterized.getJsonObject("user").getJsonArray("tags"));

        JsonArray parameters = answer.getJsonArray("contentParameters");
        // With reset false the server works from the guified text and the edited parameters, so
        // turning replace off for User.Name keeps "Ann" in the output.
        parameters.stream().map(JsonObject.class::cast).filter(p -> "User.Name".equals(p.getString("path")))
                .forEach(p -> p.put("replace", false));
        JsonObject edited = new JsonObject().put("original", original).put("reset", false)
                .put("guified", answer.getString("guified")).put("contentParameters", parameters);
        JsonObject kept = new JsonObject(TestServer.send("POST", "/api/parameterize/json", edited.encode()).body());
        String text = new String(Base64.getDecoder().decode(kept.getString("parameterized")));
        assertFalse(text.contains("${User.Name}"));
        assertTrue(text.contains("\"Ann\""));
        assertTrue(text.contains("${User.Age}"));

        // a value holding a variable already stays as written
        String withVariable = Base64.getEncoder().encodeToString("{\"note\":\"${orderNote}\",\"qty\":3}".getBytes());
        JsonObject variable = new JsonObject(TestServer.send("POST", "/api/parameterize/json",
                new JsonObject().put("original", withVariable).put("reset", true).put("minifyArrays", true).encode()).body());
        // Only qty gets a placeholder. "${orderNote}" comes back unchanged.
        assertEquals(new JsonObject().put("note", "${orderNote}").put("qty", 0), new JsonObject(
                new String(Base64.getDecoder().decode(variable.getString("parameterized"))).replace("${Qty}", "0")));

        // keys differing only in case end up with the same full path and still get a parameter each
        String sameKeys = Base64.getEncoder().encodeToString("{\"name\":\"Ann\",\"Name\":\"Bob\"}".getBytes());
        HttpResponse<String> both = TestServer.send("POST", "/api/parameterize/json",
                new JsonObject().put("original", sameKeys).put("reset", true).put("minifyArrays", true).encode());
        assertEquals(200, both.statusCode());
        // Both keys must appear as parameters, so contentParameters has two entries even though
        // their paths collide.
        assertEquals(2, new JsonObject(both.body()).getJsonArray("contentParameters").size());

        String noJson = Base64.getEncoder().encodeToString("plain text".getBytes());
        // Content that is not JSON is refused with 417.
        assertEquals(417, TestServer.send("POST", "/api/parameterize/json",
                new JsonObject().put("original", noJson).put("reset", true).encode()).statusCode());
    }
}
