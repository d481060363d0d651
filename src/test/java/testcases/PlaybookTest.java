/*
 * Exercises the playbook and playbook-run endpoints and the export of a run to a test-management
 * service, which a local HTTPS stub stands in for, started once for the class. Each test gets a
 * fresh project. The helpers build the JSON for playbooks, play-list runs, test cases and steps,
 * and post it through Api.call. The export test first stores settings, an environment, a project
 * secret and an integration key, then posts a run, exports it, and checks what the stub recorded.
 */
package testcases;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testcases.Api.array;
import static testcases.Api.call;
import static testcases.Api.json;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testmanagement.TestMonitorStub;

class PlaybookTest {

    /**
     * The same token is given to the stub and stored as the project's integration key in the
     * export test, so the two match.
     */
    private static final String TOKEN = "tm-token";
    private static TestMonitorStub stub;
    private static int stubPort;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new TestMonitorStub(TOKEN);
        // Port 0 makes the stub pick a free port, which it returns.
        stubPort = stub.start(0);
        // the reporter client trusts the JVM trust store; the server runs in this JVM
        System.setProperty("javax.net.ssl.trustStore", stub.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TestMonitorStub.PASSWORD);
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    @BeforeEach
    void project() throws Exception {
        Api.newProject();
    }

    /**
     * The first play list, "tm list", includes test cases filtered by the smoke tag and query and
     * uses the given reporters; the second, "local", has none. With no arguments, no play list has
     * a reporter, which the export test uses to provoke a refusal.
     */
    private static String playbook(String... reporters) throws Exception {
        JsonObject playbook = new JsonObject().put("name", "nightly").put("playLists", new JsonArray()
                .add(new JsonObject().put("name", "tm list").put("includeTestCases", true).put("externalReporters", new JsonArray(List.of(reporters)))
                        .put("inclusion", new JsonObject().put("tagList", new JsonArray().add("smoke")).put("query", "smoke")))
                .add(new JsonObject().put("name", "local").put("externalReporters", new JsonArray())));
        // The pause keeps this playbook's clock-based id distinct from the project's and from any
        // playbook made just before.
        Api.pause();
        return json(call("POST", "/api/playbook", playbook.encode(), 200)).getString("id");
    }

    private static JsonObject step(String result) {
        return new JsonObject().put("result", result);
    }

    private static JsonObject playListRun(String name, JsonArray testCases, JsonArray features) {
        return new JsonObject().put("name", name).put("testCases", testCases).put("features", features);
    }

    private static JsonObject testCase(String id, String title, JsonObject... steps) {
        return new JsonObject().put("id", id).put("title", title).put("steps", new JsonArray(List.of((Object[]) steps)));
    }

    /**
     * The end stamp is the start with 10:00:00 turned into 10:05:00, so every run here lasts five
     * minutes; this works only because all callers pass that time.
     */
    private static String run(String playbookId, String name, String date, JsonObject... playListRuns) throws Exception {
        JsonObject run = new JsonObject().put("name", name).put("playBookId", playbookId).put("dateTimeStamp", date)
                .put("endDateTimeStamp", date.replace("10:00:00", "10:05:00")).put("playListRuns", new JsonArray(List.of((Object[]) playListRuns)));
        Api.pause();
        return json(call("POST", "/api/playbook-run/" + playbookId, run.encode(), 200)).getString("id");
    }

    private static JsonArray runs(String playbookId) throws Exception {
        return array(call("GET", "/api/playbook-run/" + playbookId, null, 200));
    }

    @Test
    void createAndReadPlaybook() throws Exception {
        String id = playbook("TESTMONITOR");
        JsonObject read = json(call("GET", "/api/playbook/" + id, null, 200));
        assertEquals("nightly", read.getString("name"));
        JsonObject first = read.getJsonArray("playLists").getJsonObject(0);
        assertEquals("tm list", first.getString("name"));
        assertEquals(List.of("TESTMONITOR"), first.getJsonArray("externalReporters").getList());
        assertEquals("smoke", first.getJsonObject("inclusion").getString("query"));
        assertEquals("local", read.getJsonArray("playLists").getJsonObject(1).getString("name"));
        assertEquals(id, array(call("GET", "/api/playbook", null, 200)).getJsonObject(0).getString("id"));
        assertEquals(400, call("GET", "/api/playbook/nosuch", null).statusCode());
    }

    @Test
    void storeReadMergeAndDeleteRuns() throws Exception {
        // No reporters are needed because nothing is exported in this test.
        String playbook = playbook();
        String first = run(playbook, "first", "Mon, 2 Jun 2025 10:00:00 GMT",
                playListRun("tm list", new JsonArray().add(testCase("t1", "login", step("FAIL"))), new JsonArray()));
        String second = run(playbook, "second", "Tue, 3 Jun 2025 10:00:00 GMT",
                playListRun("tm list", new JsonArray().add(testCase("t1", "login", step("PASS"))), new JsonArray()));

        JsonArray all = runs(playbook);
        // Runs are listed newest first, so the second run comes before the first.
        assertEquals(List.of(second, first), all.stream().map(r -> ((JsonObject) r).getString("id")).toList());
        // The first run's only step failed, so its result is FAIL and its failCount is 1.
        assertEquals("FAIL", all.getJsonObject(1).getString("result"));
        assertEquals(1, all.getJsonObject(1).getInteger("failCount"));
        assertEquals("first", json(call("GET", "/api/playbook-run/" + playbook + "/" + first, null, 200)).getString("name"));
        // Only runs that start before the given moment are returned, and the first run is the only
        // such run.
        JsonArray before = array(call("GET", "/api/playbook-run-titles/before/2025-06-03T00:00:00/" + playbook, null, 200));
        assertEquals(1, before.size());
        assertEquals(first, before.getJsonObject(0).getString("id"));

        // The body carries the existing run's id and a replacement play-list run whose step
        // passes; after the merge the run reads PASS with failCount 0, and its prior state is kept
        // as one entry in previous-runs under the project folder.
        JsonObject rerun = new JsonObject().put("id", first).put("playBookId", playbook).put("playListRuns", new JsonArray()
                .add(playListRun("tm list", new JsonArray().add(testCase("t1", "login", step("PASS"))), new JsonArray())));
        call("POST", "/api/playbook-run/" + playbook + "/merge", rerun.encode(), 200);
        JsonObject merged = runs(playbook).getJsonObject(1);
        assertEquals("PASS", merged.getString("result"));
        assertEquals(0, merged.getInteger("failCount"));
        try (var previous = Files.list(Api.location.resolve("play-books/" + playbook + "/runs/" + first + "/previous-runs"))) {
            assertEquals(1, previous.count());
        }

        call("DELETE", "/api/playbook-run/" + playbook + "/" + second, null, 200);
        assertEquals(List.of(first), runs(playbook).stream().map(r -> ((JsonObject) r).getString("id")).toList());
        // Deleting runs before the same moment removes the first run, the last one left.
        call("DELETE", "/api/playbook-run/before/2025-06-03T00:00:00/" + playbook, null, 200);
        assertEquals(0, runs(playbook).size());
    }

    @Test
    void exportRunToTestManagement() throws Exception {
        // The settings are read, changed and written back whole, so the other settings keep their
        // values; the domain points the reporter at the stub.
        JsonObject settings = json(call("GET", "/api/settings", null, 200));
        settings.put("integrationSettings", new JsonObject().put("externalReporters", new JsonArray()
                .add(new JsonObject().put("type", "TESTMONITOR").put("enabled", true).put("testmonitorDomain", "localhost:" + stubPort))));
        call("PUT", "/api/settings", settings.encode(), 200);
        // The environment and the project secret are created before the integration key is stored
        // under its name; every body is Base64-encoded.
        call("POST", "/api/environment", new JsonObject().put("name", "dev").encode(), 201);
        call("POST", "/api/security/secret", Base64.getEncoder().encodeToString("project-password".getBytes()), 201);
        call("POST", "/api/security/integration/__testmonitorKey__", Base64.getEncoder().encodeToString(TOKEN.getBytes()), 200);

        // The screenshot is sent as a data URL, and the stub is expected to receive the decoded
        // bytes as an attachment.
        byte[] screenshot = "png bytes".getBytes(StandardCharsets.UTF_8);
        JsonObject failing = step("FAIL").put("message", "boom").put("executionTimeMs", 12)
                .put("webAction", new JsonObject().put("screenshot", "data:image/png;base64," + Base64.getEncoder().encodeToString(screenshot)));
        // A feature with one scenario whose single step passes; it is expected to be exported as a
        // nested suite.
        JsonObject feature = new JsonObject().put("title", "Login").put("scenarios", new JsonArray().add(new JsonObject().put("title", "good login")
                .put("stepDefinitionRunDatas", new JsonArray().add(new JsonObject().put("steps", new JsonArray().add(step("PASS")))))));
        String playbook = playbook("TESTMONITOR");
        // Only "tm list" has the reporter, so the "local" play list and t2 must not be exported.
        String run = run(playbook, "nightly run", "Mon, 2 Jun 2025 10:00:00 GMT",
                playListRun("tm list", new JsonArray().add(testCase("t1", "checkout", failing)), new JsonArray().add(feature)),
                playListRun("local", new JsonArray().add(testCase("t2", "not exported", step("PASS"))), new JsonArray()));

        JsonObject exported = json(call("POST", "/api/export/testmonitor", new JsonObject().put("playbookId", playbook).put("playbookRunId", run).encode(), 200));
        assertEquals(1, stub.reports().size());
        TestMonitorStub.StoredReport report = stub.reports().values().iterator().next();
        assertEquals("https://localhost:" + stubPort + "/test-runs/" + report.testRunId, exported.getString("link"));
        // 300 000 ms is the five minutes between the run's start and end stamps.
        assertEquals(300_000, report.submitted.getLong("duration"));
        // The stub keeps the submission in another JSON type, so it is converted to a Vert.x
        // JsonObject through its string form.
        JsonObject suite = new JsonObject(report.submitted.getJSONArray("suites").getJSONObject(0).toString());
        assertEquals("nightly run", suite.getString("name"));
        assertEquals(1, suite.getJsonArray("suites").size());
        JsonObject list = suite.getJsonArray("suites").getJsonObject(0);
        assertEquals("tm list", list.getString("name"));
        JsonObject checkout = list.getJsonArray("test_cases").getJsonObject(0);
        // The failing step makes the test case "failed", and its message becomes the description.
        assertEquals(List.of("checkout", "failed", "boom"), List.of(checkout.getString("name"), checkout.getString("status"), checkout.getString("description")));
        // The feature is a suite inside the play list's suite, and its scenario is a test case
        // there.
        JsonObject scenario = list.getJsonArray("suites").getJsonObject(0).getJsonArray("test_cases").getJsonObject(0);
        assertEquals(List.of("good login", "passed"), List.of(scenario.getString("name"), scenario.getString("status")));
        assertEquals(1, report.attachments.size());
        Map<String, Object> attachment = report.attachments.get(0);
        // The attachment points at the id of the exported test case it belongs to.
        assertEquals(checkout.getString("id"), attachment.get("testCaseId"));
        assertArrayEquals(screenshot, (byte[]) attachment.get("content"));
        // The export link is also stored on the run.
        assertEquals(exported.getString("link"), json(call("GET", "/api/playbook-run/" + playbook + "/" + run, null, 200)).getString("testMonitorLink"));

        // a playbook without test-management play lists is refused; a wrong address is named as such
        String local = playbook();
        // This playbook has no reporters, so the export is refused with 400 and a message that
        // names the cause.
        String localRun = run(local, "local run", "Mon, 2 Jun 2025 10:00:00 GMT", playListRun("tm list", new JsonArray(), new JsonArray()));
        HttpResponse<String> refused = call("POST", "/api/export/testmonitor", new JsonObject().put("playbookId", local).put("playbookRunId", localRun).encode());
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("No playlists are configured"), refused.body());
        // An extra path on the domain is expected to give 404, and the stub must hold no second
        // report.
        settings.getJsonObject("integrationSettings").getJsonArray("externalReporters").getJsonObject(0).put("testmonitorDomain", "localhost:" + stubPort + "/elsewhere");
        call("PUT", "/api/settings", settings.encode(), 200);
        HttpResponse<String> wrongAddress = call("POST", "/api/export/testmonitor", new JsonObject().put("playbookId", playbook).put("playbookRunId", run).encode());
        assertEquals(404, wrongAddress.statusCode());
        assertEquals(1, stub.reports().size());
    }
}
