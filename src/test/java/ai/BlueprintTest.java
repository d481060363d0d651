/*
 * Drives the blueprint HTTP API of a running TestServer through Project, which creates a named
 * project and sends requests in its context. One test manages blueprints as files in folders. One
 * imports two JSON versions and compares them. One talks to a BlueprintServiceStub using stored
 * keys. Each test creates its own project, so files and blueprints from one test do not show up in
 * another test's listings.
 */
package ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import blueprintservice.BlueprintServiceStub;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import support.TestServer;

import webApp.Starter;

class BlueprintTest {
    private Project project;

    private static JsonObject ok(HttpResponse<String> response) {
        // The body is used as the assertion message, so a failing status shows the server's reply.
        // Parsing then fails if the body is not a JSON object.
        assertEquals(200, response.statusCode(), response.body());
        return new JsonObject(response.body());
    }

    private JsonObject importVersion(String id, String resource) throws Exception {
        byte[] file;
        try (var in = BlueprintTest.class.getResourceAsStream("/ai/" + resource)) {
            // The resource is read from the ai folder on the test classpath. A missing resource
            // gives null here and fails with a NullPointerException.
            file = in.readAllBytes();
        }
        // The multipart body is written by hand: one part named file holding the resource's bytes,
        // then the closing boundary ending in two dashes. The nanoTime suffix makes it unlikely
        // that the boundary occurs inside the file.
        String boundary = "----blueprint" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + resource
                + "\"\r\nContent-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(file);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = project.send("POST", "/api/blueprint/import/blueprint/" + id,
                "multipart/form-data; boundary=" + boundary, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        assertEquals(201, response.statusCode(), response.body());
        return new JsonObject(response.body());
    }

    private List<String> files() throws Exception {
        // listOfFiles holds the project's paths: folders as their path, and blueprints as
        // title.id.blueprint.
        return ok(project.send("GET", "/api/blueprint/path", null)).getJsonArray("listOfFiles").getList();
    }

    @Test
    void keepsBlueprintsInFolders() throws Exception {
        project = Project.create("folders");
        JsonObject created = ok(project.send("POST", "/api/blueprint/add/blueprint",
                new JsonObject().put("name", "Shop").put("appKey", "app-1").put("directory", "/").encode()));
        String id = created.getString("id");
        assertEquals("Shop", ok(project.send("GET", "/api/blueprint/" + id, null)).getString("title"));

        created.put("title", "Webshop");
        ok(project.send("PUT", "/api/blueprint", created.encode()));
        // A title containing a slash is refused with 422. The copy leaves created unchanged, and
        // the read below shows that the earlier title was kept.
        assertEquals(422, project.send("PUT", "/api/blueprint", created.copy().put("title", "a/b").encode()).statusCode());
        JsonObject read = ok(project.send("GET", "/api/blueprint/" + id, null));
        assertEquals("Webshop", read.getString("title"));
        assertEquals("app-1", read.getString("appKey"));

        ok(project.send("POST", "/api/blueprint/add/folder", new JsonObject().put("name", "apps").put("directory", "/").encode()));
        // After the title change, the file name carries the new title with the id, next to the new
        // folder.
        assertTrue(files().containsAll(List.of("/apps", "/Webshop." + id + ".blueprint")), files().toString());

        // Move and rename address a blueprint by folder and title, without the id and the
        // extension.
        ok(project.send("PUT", "/api/blueprint/move",
                new JsonObject().put("originPath", "/Webshop").put("targetPath", "/apps").encode()));
        ok(project.send("PUT", "/api/blueprint/rename",
                new JsonObject().put("oldPath", "/apps/Webshop").put("newPath", "/apps/Shop").encode()));
        // Sorted because listing order is not asserted. After the move, only the folder and the
        // renamed blueprint inside it remain.
        assertEquals(List.of("/apps", "/apps/Shop." + id + ".blueprint"), files().stream().sorted().toList());

        // The path is URL-encoded so its slashes stay within one path segment; the new title is
        // passed already encoded.
        String path = URLEncoder.encode("/apps/Shop", StandardCharsets.UTF_8);
        ok(project.send("POST", "/api/blueprint/duplicate/" + path + "/" + "Shop%20copy", null));
        JsonArray all = new JsonArray(project.send("GET", "/api/blueprint", null).body());
        assertEquals(2, all.size());
        // The copy is found by its title, because its id is only known from the listing.
        String copyId = all.stream().map(o -> (JsonObject) o).filter(o -> o.getString("title").equals("Shop copy"))
                .findFirst().orElseThrow().getString("id");
        assertTrue(!copyId.equals(id));

        ok(project.send("DELETE", "/api/blueprint/" + copyId, null));
        // Deleting the copy removes its file and leaves only the original, with a count of one.
        assertEquals(List.of("/apps", "/apps/Shop." + id + ".blueprint"), files().stream().sorted().toList());
        assertEquals(1, new JsonArray(project.send("GET", "/api/blueprint", null).body()).size());
    }

    @Test
    void importsComparesAndAdaptsVersions() throws Exception {
        project = Project.create("versions");
        String id = ok(project.send("POST", "/api/blueprint/add/blueprint",
                new JsonObject().put("name", "Shop").put("appKey", "app-1").put("directory", "/").encode())).getString("id");
        importVersion(id, "blueprint-v1.json");
        JsonArray versions = importVersion(id, "blueprint-v2.json").getJsonArray("versions");
        assertEquals(2, versions.size());
        Map<String, String> versionIds = new HashMap<>();
        // Versions are keyed by revision, so v1 and v2 can be picked without relying on array
        // order.
        versions.forEach(v -> versionIds.put(((JsonObject) v).getString("revision"), ((JsonObject) v).getString("id")));
        String v1 = versionIds.get("1");
        String v2 = versionIds.get("2");

        JsonArray differences = new JsonArray(project.send("GET",
                "/api/blueprint/import/blueprint/" + id + "/" + v1 + "/" + v2, null).body());
        Map<String, String> changes = new HashMap<>();
        differences.forEach(d -> changes.put(((JsonObject) d).getString("id"), ((JsonObject) d).getString("type")));
        // Each compared element is keyed by its id, with its change type between v1 and v2.
        assertEquals(Map.of("M1", "UPDATED", "S1", "UPDATED", "C1", "NOCHANGE", "C2", "DELETED", "C3", "ADDED",
                "M2", "ADDED", "S2", "ADDED"), changes);

        JsonObject pages = ok(project.send("GET", "/api/blueprint/" + id + "/" + v1, null));
        // Pages are keyed by their page-objects path. In both versions, index 0 is the login
        // button and index 1 the user name field, with locators that differ between v1 and v2.
        JsonArray objects = pages.getJsonObject("page-objects/Sales/S1").getJsonArray("objectList");
        assertEquals("Button: Log in", objects.getJsonObject(0).getString("title"));
        assertEquals("partialID=btnLogin", objects.getJsonObject(0).getJsonArray("testObjects").getJsonObject(0).getString("object"));
        assertEquals("partialID=UserName", objects.getJsonObject(1).getJsonArray("testObjects").getJsonObject(0).getString("object"));

        pages = ok(project.send("GET", "/api/blueprint/" + id + "/" + v2, null));
        objects = pages.getJsonObject("page-objects/Sales/S1").getJsonArray("objectList");
        assertEquals("className=btnLogin", objects.getJsonObject(0).getJsonArray("testObjects").getJsonObject(0).getString("object"));
        assertTrue(objects.getJsonObject(1).getJsonArray("testObjects").getJsonObject(0).getString("object")
                .startsWith("xpath=//*[contains(@class,'email ')]"));
        assertTrue(pages.containsKey("page-objects/Admin/S2"));
    }

    @Test
    void asksTheBlueprintServiceWithItsKeys() throws Exception {
        project = Project.create("service");
        // The secret storage does not make this folder itself (secrets belong to another area).
        Files.createDirectories(TestServer.home().resolve("projects/service/environments"));
        Base64.Encoder base64 = Base64.getEncoder();
        // A base64 secret is posted and accepted with 201 before any integration key is stored.
        assertEquals(201, project.send("POST", "/api/security/secret", base64.encodeToString("secret".getBytes())).statusCode());

        HttpResponse<String> scans = project.send("POST", "/api/blueprint/add/api", "{}");
        // With no stored integration key and no appKey in the body, both are named as missing in a
        // 400.
        assertEquals(400, scans.statusCode(), scans.body());
        assertEquals("apiKey, appKey", new JsonObject(scans.body()).getString("missingKeys"));
        HttpResponse<String> download = project.send("POST", "/api/blueprint/download/blueprint/x",
                new JsonObject().put("appKey", "app-1").put("scanId", "scan-1").encode());
        // A download without a stored key answers 403 with a plain-text reason.
        assertEquals(403, download.statusCode());
        assertEquals("No api key found.", download.body());

        // The v1 resource is copied as scans/app-1/scan-1.json. The stub is given the scans folder
        // as its root, port 0 with its real port read back by port(), and the key it accepts.
        Path scansRoot = Files.createDirectories(TestServer.home().resolve("scans/app-1"));
        try (var in = BlueprintTest.class.getResourceAsStream("/ai/blueprint-v1.json")) {
            Files.copy(in, scansRoot.resolve("scan-1.json"));
        }
        BlueprintServiceStub service = new BlueprintServiceStub(0, scansRoot.getParent(), "key-1");
        // The server's blueprintServiceUrl setting is pointed at the stub before any call that
        // reaches the service.
        Starter.config.put("blueprintServiceUrl", "http://localhost:" + service.port());
        try {
            assertEquals(200, project.send("POST", "/api/security/integration/__omnextKey__",
                    base64.encodeToString("key-1".getBytes())).statusCode());
            // Now only appKey is sent. The stored integration key supplies the missing apiKey, and
            // the stub answers with the scan list.
            scans = project.send("POST", "/api/blueprint/add/api", new JsonObject().put("appKey", "app-1").encode());
            assertEquals(200, scans.statusCode(), scans.body());
            JsonObject scan = new JsonArray(scans.body()).getJsonObject(0);
            assertEquals(List.of("scan-1", "Shop", "1"), List.of(scan.getString("scanId"), scan.getString("name"), scan.getString("revision")));

            String id = ok(project.send("POST", "/api/blueprint/add/blueprint",
                    new JsonObject().put("name", "Shop").put("appKey", "app-1").put("directory", "/").encode())).getString("id");
            download = project.send("POST", "/api/blueprint/download/blueprint/" + id,
                    new JsonObject().put("appKey", "app-1").put("scanId", "scan-1").encode());
            // A download answers 201, and the version it creates has the scanId as its id.
            assertEquals(201, download.statusCode(), download.body());
            JsonObject version = new JsonObject(download.body()).getJsonArray("versions").getJsonObject(0);
            assertEquals(List.of("scan-1", "OutSystems"), List.of(version.getString("id"), version.getString("technology")));

            // A key the service refuses comes back as the service's refusal.
            assertEquals(200, project.send("PUT", "/api/security/integration/__omnextKey__",
                    base64.encodeToString("wrong".getBytes())).statusCode());
            scans = project.send("POST", "/api/blueprint/add/api", new JsonObject().put("appKey", "app-1").encode());
            // The PUT above replaced the key, so listing scans now fails with 401 and a JSON error
            // field.
            assertEquals(401, scans.statusCode());
            assertEquals("Unauthorized: Check your API key.", new JsonObject(scans.body()).getString("error"));
        } finally {
            // Stopped in finally so the stub's port is released even when an assertion fails.
            service.stop();
        }
    }
}
