/*
 * Exercises the Gherkin feature-file endpoints against a fresh project for each test. The tests
 * create folders and feature files, read, update, duplicate and move them, filter scenarios by tag
 * pattern or tag query, list tags, and check how a parse error is reported. The helpers wrap the
 * add and read requests, and Api.call fails the test on any status other than the expected one.
 */
package testcases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testcases.Api.array;
import static testcases.Api.call;
import static testcases.Api.enc;
import static testcases.Api.json;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GherkinTest {

    /**
     * Two scenarios: "good login" tagged smoke and web, and "bad login" tagged slow; the filter
     * assertions below depend on these tags.
     */
    private static final String LOGIN = "Feature: Login\n\n  @smoke @web\n  Scenario: good login\n    Given I open \"home\"\n\n"
            + "  @slow\n  Scenario: bad login\n    Given I open \"x\"\n";

    /**
     * A new project for each test keeps files made by one test out of another test's listings and
     * tag results.
     */
    @BeforeEach
    void project() throws Exception {
        Api.newProject();
    }

    private static void feature(String directory, String name, String gherkin) throws Exception {
        call("POST", "/api/testcases/gherkin/add/file", new JsonObject().put("directory", directory).put("name", name).put("gherkin", gherkin).encode(), 200);
    }

    private static String read(String file) throws Exception {
        return json(call("POST", "/api/testcases/gherkin/features/get", new JsonObject().put("file", file).encode(), 200)).getString("featureFileContents");
    }

    /**
     * Collected into a set, so the order in which scenarios come back does not matter.
     */
    private static Set<String> names(JsonArray found) {
        return found.stream().map(o -> ((JsonObject) o).getString("name")).collect(Collectors.toSet());
    }

    @Test
    void featureFilesAndFolders() throws Exception {
        call("POST", "/api/testcases/gherkin/add/folder", new JsonObject().put("name", "auth").put("directory", "/").encode(), 200);
        feature("/auth", "login.feature", LOGIN);
        assertEquals(LOGIN, read("/auth/login.feature"));

        String changed = LOGIN.replace("home", "start");
        call("POST", "/api/testcases/gherkin/features/update", new JsonObject().put("file", "/auth/login.feature").put("contents", changed).encode(), 200);
        assertEquals(changed, read("/auth/login.feature"));
        // Updating a file that does not exist is expected to give 400.
        assertEquals(400, call("POST", "/api/testcases/gherkin/features/update", new JsonObject().put("file", "/none.feature").put("contents", "x").encode()).statusCode());

        // The source path is URL-encoded into a single path segment and followed by the new name;
        // the copy lands beside the source in /auth.
        call("POST", "/api/testcases/gherkin/duplicate/" + enc("/auth/login.feature") + "/copy.feature", null, 200);
        call("PUT", "/api/testcases/gherkin/move", new JsonObject().put("originPath", "/auth/copy.feature").put("targetPath", "/").encode(), 200);
        assertEquals(changed, read("/copy.feature"));
        // a second copy cannot be moved onto the first
        call("POST", "/api/testcases/gherkin/duplicate/" + enc("/auth/login.feature") + "/copy.feature", null, 200);
        // Fails because /copy.feature already exists at the target.
        assertEquals(400, call("PUT", "/api/testcases/gherkin/move", new JsonObject().put("originPath", "/auth/copy.feature").put("targetPath", "/").encode()).statusCode());

        List<?> files = json(call("GET", "/api/testcases/gherkin/features", null, 200)).getJsonArray("listOfFiles").getList();
        // The listing holds the folder /auth and all three files, but not the root itself.
        assertEquals(Set.of("/auth", "/auth/login.feature", "/auth/copy.feature", "/copy.feature"), Set.copyOf(files));
    }

    @Test
    void scenariosByTagByQueryAndAllTags() throws Exception {
        feature("/", "login.feature", LOGIN);
        feature("/", "shop.feature", "Feature: Shop\n\n  @smoke @cart\n  Scenario: add to cart\n    Given I open \"shop\"\n");

        // "smo.*" is a pattern that matches the smoke tag in both files, so one scenario comes
        // from each.
        JsonArray smoke = array(call("GET", "/api/testcases/gherkin/scenario/filter/tag/" + enc("smo.*"), null, 200));
        assertEquals(Set.of("good login", "add to cart"), names(smoke));
        // A scenario's id is the path of its feature file.
        assertTrue(smoke.stream().anyMatch(s -> ((JsonObject) s).getString("id").equals("/login.feature")), smoke.encode());
        // "good login" has smoke and web, and "bad login" has slow; "add to cart" has smoke but
        // neither web nor slow, so it is left out whichever way AND and OR group.
        assertEquals(Set.of("good login", "bad login"), names(array(call("GET", "/api/testcases/gherkin/scenario/filter/query/" + enc("smoke AND web OR slow"), null, 200))));
        // Only "add to cart" carries cart, so only it passes the final AND cart.
        assertEquals(Set.of("add to cart"), names(array(call("GET", "/api/testcases/gherkin/scenario/filter/query/" + enc("(web OR cart) AND smoke AND cart"), null, 200))));
        // smoke is tagged in both files but appears once, so the tag list is deduplicated.
        assertEquals(Set.of("smoke", "web", "slow", "cart"), Set.copyOf(array(call("GET", "/api/testcases/gherkin/tag", null, 200)).getList()));
    }

    @Test
    void featureWithSyntaxErrorComesBackAsItsError() throws Exception {
        feature("/", "login.feature", LOGIN);
        feature("/", "broken.feature", "Feature: broken\n  Scenario: one\n    Given a\nFeature: again\n");

        // One unparsable file makes the whole filter fail with 500; the body is an array whose
        // first element holds the parser message, with position (4:1).
        JsonObject error = array(call("GET", "/api/testcases/gherkin/scenario/filter/tag/smoke", null, 500)).getJsonObject(0);
        assertTrue(error.getString("stacktraceMessage").startsWith("(4:1): expected: #EOF"), error.encode());
    }
}
