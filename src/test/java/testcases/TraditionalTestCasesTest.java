package testcases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testcases.Api.array;
import static testcases.Api.call;
import static testcases.Api.enc;
import static testcases.Api.json;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Test cases, folders, tags and filters through the API, each test on a new project.
 */
class TraditionalTestCasesTest {

    @BeforeEach
    void project() throws Exception {
        Api.newProject();
    }

    /**
     * Returns the full stored test case, which callers change and post back to the update
     * endpoint.
     */
    private static JsonObject create(String name, String directory) throws Exception {
        Api.pause();
        return json(call("POST", "/api/testcases/add/testcase", new JsonObject().put("name", name).put("directory", directory).encode(), 200));
    }

    private static void folder(String name) throws Exception {
        call("POST", "/api/testcases/add/folder", new JsonObject().put("name", name).put("directory", "/").encode(), 200);
    }

    /**
     * Paths of folders, for example "/login", and of test case files, for example
     * "/login/first.<id>.testcase".
     */
    private static List<String> files() throws Exception {
        return json(call("GET", "/api/testcases/traditional", null, 200)).getJsonArray("listOfFiles").getList();
    }

    private static Set<String> names(JsonArray found) {
        return found.stream().map(o -> ((JsonObject) o).getString("name")).collect(Collectors.toSet());
    }

    @Test
    void createUpdateAndReadByIdAndPath() throws Exception {
        folder("login");
        JsonObject testCase = create("first", "/login");
        String id = testCase.getString("id");
        testCase.put("description", "updated").put("tags", new JsonArray().add("smoke"));
        call("POST", "/api/testcases/traditional/update", testCase.encode(), 200);

        assertEquals("updated", json(call("GET", "/api/testcases/traditional/id/" + id, null, 200)).getString("description"));
        assertEquals(id, json(call("GET", "/api/testcases/traditional/path/" + enc("/login/first"), null, 200)).getString("id"));
        assertTrue(files().containsAll(List.of("/login", "/login/first." + id + ".testcase")), files().toString());
        // a test case file that does not parse is left out of the listing
        Files.createDirectories(Api.location.resolve("traditional/broken"));
        Files.writeString(Api.location.resolve("traditional/broken/test-case.json"), "{");
        // The broken file must not make the listing fail as a whole; valid cases are still
        // returned.
        assertTrue(files().contains("/login/first." + id + ".testcase"), files().toString());

        // An unknown id gives 400, but an unknown path gives 404.
        assertEquals(400, call("GET", "/api/testcases/traditional/id/nosuchid", null).statusCode());
        assertEquals(404, call("GET", "/api/testcases/traditional/path/" + enc("/login/none"), null).statusCode());
        // a title already used in the folder is refused
        JsonObject second = create("second", "/login").put("title", "first");
        assertEquals(400, call("POST", "/api/testcases/traditional/update", second.encode()).statusCode());
    }

    @Test
    void renameDuplicateMoveAndTrash() throws Exception {
        folder("work");
        folder("archive");
        String id = create("draft", "/work").getString("id");

        call("PUT", "/api/testcases/traditional/rename", new JsonObject().put("oldPath", "/work/draft").put("newPath", "/work/final").encode(), 200);
        assertTrue(files().contains("/work/final." + id + ".testcase"), files().toString());

        call("POST", "/api/testcases/traditional/duplicate/" + enc("/work/final") + "/copy", null, 200);
        call("PUT", "/api/testcases/traditional/move", new JsonObject().put("originPath", "/work/copy").put("targetPath", "/archive").encode(), 200);
        // The copy gets a new id, so its file name does not contain the original id.
        assertTrue(files().stream().anyMatch(f -> f.startsWith("/archive/copy.") && !f.contains(id)), files().toString());
        // a second copy cannot be moved beside the first
        Api.pause();
        // A second "copy" can be made in /work because the first one left for /archive.
        call("POST", "/api/testcases/traditional/duplicate/" + enc("/work/final") + "/copy", null, 200);
        assertEquals(400, call("PUT", "/api/testcases/traditional/move", new JsonObject().put("originPath", "/work/copy").put("targetPath", "/archive").encode()).statusCode());

        // Delete takes both path and id; the file goes to traditional/trash under a name starting
        // with "<id>-".
        call("DELETE", "/api/testcases/traditional/" + enc("/work/final") + "/" + id, null, 200);
        assertFalse(files().stream().anyMatch(f -> f.contains(id)), files().toString());
        assertEquals(400, call("GET", "/api/testcases/traditional/id/" + id, null).statusCode());
        try (var trash = Files.list(Api.location.resolve("traditional/trash"))) {
            assertTrue(trash.anyMatch(p -> p.getFileName().toString().startsWith(id + "-")));
        }
    }

    @Test
    void filterByTagByQueryAndAllTags() throws Exception {
        for (String[] tagged : new String[][] {{"a", "smoke", "login"}, {"b", "smoke", "slow"}, {"c", "regression", "login"}}) {
            JsonObject testCase = create(tagged[0], "/").put("tags", new JsonArray(List.of(tagged[1], tagged[2])));
            call("POST", "/api/testcases/traditional/update", testCase.encode(), 200);
        }

        // The tag filter is a regex: "smo.*" matches smoke on a and b.
        assertEquals(Set.of("a", "b"), names(array(call("GET", "/api/testcases/filter/tag/" + enc("smo.*"), null, 200))));
        // AND binds tighter than OR; brackets group
        assertEquals(Set.of("b", "c"), names(array(call("GET", "/api/testcases/filter/query/" + enc("regression OR smoke AND slow"), null, 200))));
        // Without brackets the line above reads regression OR (smoke AND slow), giving c and b;
        // here the OR goes first, giving a and c.
        assertEquals(Set.of("a", "c"), names(array(call("GET", "/api/testcases/filter/query/" + enc("(regression OR smoke) AND login"), null, 200))));
        // Read as (smoke AND slow) OR none: only b, since no case has the tag none.
        assertEquals(Set.of("b"), names(array(call("GET", "/api/testcases/filter/query/" + enc("smoke AND slow OR none"), null, 200))));
        // Each tag appears once, however many cases carry it.
        assertEquals(Set.of("smoke", "login", "slow", "regression"), Set.copyOf(array(call("GET", "/api/testcases/tag", null, 200)).getList()));
    }
}
