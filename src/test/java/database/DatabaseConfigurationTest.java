/*
 * Drives the database-configuration routes over HTTP through a Project, which starts the test
 * server and sends each request with its project id. Each test makes its own project by name, so
 * its files sit under that name in the server's home and tests share no stored configurations.
 * create stores a configuration built by config in the root folder and returns the stored JSON,
 * which carries the generated id and the derived jdbcUrl. files lists the folder tree's entries in
 * sorted order. The query-usage test writes a test case file straight to disk and then asks the
 * server to count the steps in it.
 */
package database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import support.TestServer;

/** Stored database configurations, the list of database kinds and the usages of a query. */
class DatabaseConfigurationTest {

    /**
     * Base of every configuration route; the trailing slash lets ids and sub-routes such as path/
     * or rename be appended directly.
     */
    private static final String ROOT = "/api/database-configuration/";
    /**
     * Set at the start of each test, since each test names its own project; the helpers use
     * whichever project the running test made.
     */
    private Project project;

    /**
     * Every kind gets the same connection: host db.local, port 1000 as a string, database shop,
     * SSL off, and one stored query q1, so only the type decides how the jdbcUrl comes out.
     */
    private static JsonObject config(String name, String type) {
        return new JsonObject().put("displayName", name).put("databaseType", type).put("hostName", "db.local")
                .put("port", "1000").put("databaseName", "shop").put("username", "u").put("password", "p").put("isSSL", false)
                .put("queries", new JsonArray().add(new JsonObject().put("queryId", "q1").put("title", "all")
                        .put("executionString", "SELECT * FROM items")));
    }

    private JsonObject create(String name, String type) throws Exception {
        // The body wraps the configuration under databaseConfiguration next to the target
        // directory, here the root "/".
        HttpResponse<String> created = project.send("POST", ROOT,
                new JsonObject().put("directory", "/").put("databaseConfiguration", config(name, type)));
        // The response body is passed as the failure message, so a refused create shows the
        // server's reason.
        assertEquals(200, created.statusCode(), created.body());
        return new JsonObject(created.body());
    }

    private List<String> files() throws Exception {
        // The listing holds paths such as "/main.<id>.database-connection" and "/sub"; sorting
        // makes the list comparisons below independent of the server's order.
        return new JsonObject(project.send("GET", ROOT + "path/", null).body()).getJsonArray("listOfFiles")
                .stream().map(Object::toString).sorted().collect(Collectors.toList());
    }

    @Test
    void everyListedKindBuildsItsConnectionString() throws Exception {
        project = new Project("kinds");
        // Each listed kind is an object whose key is a display name and whose value is the type
        // code that goes into databaseType.
        JsonArray kinds = new JsonArray(project.send("GET", "/api/database-modelling/databases", null).body());
        Map<String, String> urls = Map.of(
                "mariadb", "jdbc:mariadb://db.local:1000/shop",
                "mysql", "jdbc:mysql://db.local:1000/shop",
                "postgresql", "jdbc:postgresql://db.local:1000/shop?ssl=false",
                "oracle", "jdbc:oracle:thin:@db.local:1000/shop",
                "db2", "jdbc:db2://db.local:1000/shop",
                "sqlserver", "jdbc:sqlserver://db.local:1000;database=shop;encrypt=false");
        // The set of listed codes must equal exactly the six mapped ones, so a kind added or
        // dropped on the server fails here before any URL is checked.
        assertEquals(urls.keySet(), kinds.stream().map(kind -> ((JsonObject) kind).getString("value")).collect(Collectors.toSet()));
        for (Object kind : kinds) {
            String code = ((JsonObject) kind).getString("value");
            // The kind's key doubles as the display name, so each pass stores a separate
            // configuration; the postgresql URL carries ?ssl=false because config sets isSSL
            // false.
            assertEquals(urls.get(code), create(((JsonObject) kind).getString("key"), code).getString("jdbcUrl"));
        }
    }

    @Test
    void configurationFromCreateToTrash() throws Exception {
        project = new Project("lifecycle");
        JsonObject main = create("main", "mariadb");
        String id = main.getString("id");
        // The configuration is stored as database-connection.json in a folder named by its id
        // under databases/hosts in the project folder.
        assertTrue(Files.exists(TestServer.home().resolve("lifecycle/databases/hosts/" + id + "/database-connection.json")));
        // Reading by id returns the stored queries too, checked here by the single query that
        // config adds.
        assertEquals("SELECT * FROM items", new JsonObject(project.send("GET", ROOT + id, null).body())
                .getJsonArray("queries").getJsonObject(0).getString("executionString"));

        // An update carries the id inside the configuration; here it changes both the type and the
        // port, so the URL must be rebuilt from both.
        HttpResponse<String> updated = project.send("PUT", ROOT, new JsonObject().put("databaseConfiguration",
                config("main", "postgresql").put("id", id).put("port", "5432")));
        assertEquals(200, updated.statusCode());
        JsonObject read = new JsonObject(project.send("GET", ROOT + id, null).body());
        assertEquals("jdbc:postgresql://db.local:5432/shop?ssl=false", read.getString("jdbcUrl"));
        // The update must leave one stored configuration, not add a second.
        assertEquals(1, new JsonObject(project.send("GET", ROOT, null).body()).getJsonArray("databases").size());

        assertEquals(200, project.send("POST", ROOT + "add/folder", new JsonObject().put("name", "sub").put("directory", "/")).statusCode());
        // The tree shows the configuration as displayName.id.database-connection; it sorts before
        // the folder because "/m" orders before "/s".
        assertEquals(List.of("/main." + id + ".database-connection", "/sub"), files());
        // path/ finds a configuration by its path without the id suffix, here /main.
        assertEquals(id, new JsonObject(project.send("GET", ROOT + "path/main", null).body()).getString("id"));

        // Renaming changes the path and, as the next line shows, the stored displayName too.
        assertEquals(200, project.send("PUT", ROOT + "rename", new JsonObject().put("oldPath", "/main").put("newPath", "/renamed")).statusCode());
        assertEquals("renamed", new JsonObject(project.send("GET", ROOT + id, null).body()).getString("displayName"));

        // duplicate/<source>/<new name> copies the renamed entry to copy; the copy keeps the
        // updated port 5432 but gets an id of its own.
        assertEquals(200, project.send("POST", ROOT + "duplicate/renamed/copy", null).statusCode());
        JsonObject copy = new JsonObject(project.send("GET", ROOT + "path/copy", null).body());
        assertEquals("5432", copy.getString("port"));
        assertTrue(!id.equals(copy.getString("id")));

        assertEquals(200, project.send("PUT", ROOT + "move", new JsonObject().put("originPath", "/copy").put("targetPath", "/sub")).statusCode());
        // A path below a folder is sent with its slash encoded as %2F, so it stays one path
        // segment.
        assertEquals(copy.getString("id"), new JsonObject(project.send("GET", ROOT + "path/sub%2Fcopy", null).body()).getString("id"));
        // The copy already sits in sub, so moving it there again must be refused with 400.
        HttpResponse<String> movedAgain = project.send("PUT", ROOT + "move", new JsonObject().put("originPath", "/sub/copy").put("targetPath", "/sub"));
        assertEquals(400, movedAgain.statusCode(), "a move onto an existing name is refused");

        // Delete takes both the encoded path and the id.
        assertEquals(200, project.send("DELETE", ROOT + "sub%2Fcopy/" + copy.getString("id"), null).statusCode());
        // Only the renamed original and the folder remain; sub stays although it is now empty.
        assertEquals(List.of("/renamed." + id + ".database-connection", "/sub"), files());
        // The ids in the database list must be the original's alone.
        assertEquals(Set.of(id), new JsonObject(project.send("GET", ROOT, null).body()).getJsonArray("databases").stream()
                .map(db -> ((JsonObject) db).getString("id")).collect(Collectors.toSet()));
    }

    @Test
    void queryUsagesCountStepsInTestCasesAndTheirGroups() throws Exception {
        project = new Project("usages");
        // A step that uses q7 through a databaseAction; its databaseId x names no stored
        // configuration, yet the count below still finds these steps.
        JsonObject query = new JsonObject().put("databaseAction", new JsonObject().put("databaseId", "x").put("queryId", "q7"));
        // A step with another query, which must not be counted for q7.
        JsonObject other = new JsonObject().put("databaseAction", new JsonObject().put("databaseId", "x").put("queryId", "q8"));
        // The group holds q7 once in its own steps and once in the else clause of its condition,
        // so nested steps must be counted too.
        JsonObject group = new JsonObject().put("testStepGroup", new JsonObject().put("testSteps", new JsonArray().add(query))
                .put("groupCondition", new JsonObject().put("elseClause", new JsonObject().put("testSteps", new JsonArray().add(query)))));
        // Top level holds q7, q8 and the group, so q7 is used 1 + 2 = 3 times in this one test
        // case.
        JsonObject testCase = new JsonObject().put("id", "tc1").put("title", "orders")
                .put("steps", new JsonArray().add(query).add(other).add(group));
        // Written straight into traditional/tc1 in the project folder, where the server looks up
        // test cases.
        Path file = TestServer.home().resolve("usages/traditional/tc1/test-case.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, testCase.encode());

        // Usages are grouped per test case, giving one entry that holds the count.
        JsonArray usages = new JsonArray(project.send("GET", "/api/database-modelling/query-usage/q7", null).body());
        assertEquals(1, usages.size());
        assertEquals("test case", usages.getJsonObject(0).getString("type"));
        assertEquals("tc1", usages.getJsonObject(0).getString("id"));
        assertEquals(3, usages.getJsonObject(0).getLong("usages"));
        // A query that no step uses gives an empty array, not an error.
        assertEquals(0, new JsonArray(project.send("GET", "/api/database-modelling/query-usage/q9", null).body()).size());
    }
}
