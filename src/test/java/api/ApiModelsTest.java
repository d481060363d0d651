package api;

import static api.Api.array;
import static api.Api.call;
import static api.Api.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.TestServer;

/** Hosts, resources and requests kept in a project, and the objects that refer to a request. */
class ApiModelsTest {

    @BeforeAll
    static void start() throws Exception {
        Api.start();
    }

    /**
     * Form encoding turns "/" into %2F, so a path such as "shop/Store" stays one segment. Spaces
     * become %20 rather than "+".
     */
    private static String enc(String path) {
        return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Test
    void hostsInFolders() throws Exception {
        json("POST", "/api/api-modelling/host/add/folder", new JsonObject().put("name", "shop").put("directory", "/"));
        JsonObject host = json("POST", "/api/api-modelling/host/add/host", new JsonObject().put("directory", "/")
                .put("host", new JsonObject().put("title", "Petstore").put("baseUrl", "localhost").put("activeScheme", "http")));
        String id = host.getString("id");
        assertEquals("localhost", json("GET", "/api/api-modelling/host/" + id, null).getString("baseUrl"));

        host.put("basePath", "/v1");
        json("PUT", "/api/api-modelling/host", host);
        assertEquals("/v1", json("GET", "/api/api-modelling/host/path/Petstore", null).getString("basePath"));
        // A title with "/" is refused, because the title becomes part of the host's file path.
        assertEquals(422, call("PUT", "/api/api-modelling/host", host.copy().put("title", "a/b")).statusCode());

        json("PUT", "/api/api-modelling/host/rename", new JsonObject().put("oldPath", "/Petstore").put("newPath", "/Store"));
        json("PUT", "/api/api-modelling/host/move", new JsonObject().put("originPath", "/Store").put("targetPath", "/shop"));
        // The host now sits at /shop/Store, so a second move from /Store is refused with 400.
        assertEquals(400, call("PUT", "/api/api-modelling/host/move", new JsonObject().put("originPath", "/Store").put("targetPath", "/shop")).statusCode());
        JsonArray files = json("GET", "/api/api-modelling/host/path", null).getJsonArray("listOfFiles");
        assertTrue(files.contains("/shop"), files.encode());
        // The host file is named title, id and ".api-host", inside its folder.
        assertTrue(files.contains("/shop/Store." + id + ".api-host"), files.encode());

        JsonObject resource = json("POST", "/api/api-modelling/resource", new JsonObject().put("apiHostId", id).put("title", "pets").put("method", "GET").put("path", "/pets"));
        json("POST", "/api/api-modelling/request", new JsonObject().put("apiResourceId", resource.getString("id")).put("title", "all pets"));
        // Duplicating copies the host's resources and requests as well, so each count below is
        // two.
        json("POST", "/api/api-modelling/host/duplicate/" + enc("shop/Store") + "/Copy", null);
        JsonArray hosts = array("GET", "/api/api-modelling/host", null);
        assertEquals(2, hosts.size());
        String copyId = hosts.stream().map(h -> (JsonObject) h).filter(h -> h.getString("title").equals("Copy")).findFirst().orElseThrow().getString("id");
        JsonArray copiedResources = json("GET", "/api/api-modelling/host/" + copyId + "/resources", null).getJsonArray("resources");
        assertEquals("pets", copiedResources.getJsonObject(0).getString("title"));
        assertEquals(1, json("GET", "/api/api-modelling/resource/" + copiedResources.getJsonObject(0).getString("id") + "/requests", null).getJsonArray("requests").size());

        // The v3 lists count across all hosts, the copy included.
        assertEquals(2, array("GET", "/api/api-modelling/v3/host", null).size());
        assertEquals(2, array("GET", "/api/api-modelling/v3/resource", null).size());
        assertEquals(2, array("GET", "/api/api-modelling/v3/request", null).size());
        JsonArray storable = array("GET", "/api/storable-objects/hosts", null);
        assertEquals("host", storable.getJsonObject(0).getString("objectType"));
        assertEquals("pets", array("GET", "/api/storable-objects/resources/" + id, null).getJsonObject(0).getString("title"));
        assertEquals("all pets", array("GET", "/api/storable-objects/requests/" + resource.getString("id"), null).getJsonObject(0).getString("title"));

        // Deleting needs both the path and the id. It takes the host's resources and requests with
        // it, leaving only the copy's.
        json("DELETE", "/api/api-modelling/host/" + enc("shop/Store") + "/" + id, null);
        assertEquals(1, array("GET", "/api/api-modelling/host", null).size());
        assertEquals(1, array("GET", "/api/api-modelling/v3/resource", null).size());
        assertEquals(1, array("GET", "/api/api-modelling/v3/request", null).size());
    }

    @Test
    void resourcesRequestsAndTheirUsages() throws Exception {
        // h1 names no host created here and the resource is still created. Only a missing
        // apiHostId gives 422.
        JsonObject resource = json("POST", "/api/api-modelling/resource", new JsonObject().put("apiHostId", "h1").put("title", "orders").put("method", "POST").put("path", "/orders"));
        String resourceId = resource.getString("id");
        json("PUT", "/api/api-modelling/resource", resource.put("path", "/orders/{id}"));
        assertEquals("/orders/{id}", json("GET", "/api/api-modelling/resource/" + resourceId, null).getString("path"));
        assertEquals(422, call("POST", "/api/api-modelling/resource", new JsonObject().put("title", "no host")).statusCode());

        JsonObject request = json("POST", "/api/api-modelling/request", new JsonObject().put("apiResourceId", resourceId).put("title", "one order")
                .put("variableList", new JsonArray().add(new JsonObject().put("id", "v1").put("name", "id"))));
        String requestId = request.getString("id");
        json("PUT", "/api/api-modelling/request", request.put("description", "by id"));
        assertEquals("by id", json("GET", "/api/api-modelling/request/" + requestId, null).getString("description"));
        assertEquals(422, call("POST", "/api/api-modelling/request", new JsonObject().put("title", "no resource")).statusCode());

        // a test case whose API step sends the request with a value for variable v1
        Path testCase = TestServer.home().resolve(Api.PROJECT).resolve("traditional/case1/test-case.json");
        // The test case lies under the project's traditional folder. The same step is written once
        // at top level and once inside a step group, so the usage count is 2.
        Files.createDirectories(testCase.getParent());
        JsonObject step = new JsonObject().put("apiAction", new JsonObject().put("requestId", requestId)
                .put("variables", new JsonArray().add(new JsonObject().put("id", "v1").put("value", "7"))));
        Files.writeString(testCase, new JsonObject().put("id", "case1").put("title", "Order").put("steps", new JsonArray().add(step)
                .add(new JsonObject().put("testStepGroup", new JsonObject().put("testSteps", new JsonArray().add(step))))).encode());
        JsonArray usages = array("GET", "/api/api-modelling/request/" + requestId + "/usages", null);
        assertEquals(1, usages.size());
        assertEquals("test case", usages.getJsonObject(0).getString("type"));
        assertEquals(2, usages.getJsonObject(0).getLong("usages"));

        // Resolving v1 removes that variable's value from every step that sends the request.
        assertEquals(200, call("PUT", "/api/api-modelling/request/" + requestId + "/resolve-variables", new JsonArray().add(new JsonObject().put("id", "v1"))).statusCode());
        JsonObject stored = new JsonObject(Files.readString(testCase));
        assertTrue(stored.getJsonArray("steps").getJsonObject(0).getJsonObject("apiAction").getJsonArray("variables").isEmpty());

        json("DELETE", "/api/api-modelling/resource/" + resourceId, null);
        assertEquals(422, call("GET", "/api/api-modelling/resource/" + resourceId, null).statusCode());
        // Requests are kept under apis/requests/<id>, and deleting their resource deletes them.
        assertFalse(Files.exists(TestServer.home().resolve(Api.PROJECT).resolve("apis/requests/" + requestId)));
        // removing the request took its steps out of the test case
        assertEquals(0, new JsonObject(Files.readString(testCase)).getJsonArray("steps").getJsonObject(0).getJsonObject("testStepGroup").getJsonArray("testSteps").size());
    }
}
