/*
 * Runs real SQL through the server against local MariaDB and PostgreSQL test databases. setUp
 * first resets a test database on each server directly through JDBC and fills it with twelve rows.
 * It then stores one configuration per server with two queries, all and broken, and keeps their
 * ids in static fields for every test. Tests post ad hoc queries or test connections, or run the
 * stored queries as steps through PUT /api/v2/action. Later database actions read the result that
 * the query step left in the same context. Each test starts its own context, so one test's last
 * query result never feeds another.
 */
package database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connections, queries and the database actions against the MariaDB and PostgreSQL servers of
 * this machine (started by .ci/databases.sh, which gives both the login josf/josf).
 */
class DatabaseQueryTest {

    /**
     * Server URLs without a database name; each connection appends the one it needs.
     */
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * Shared by all tests: one project and the ids of its two stored configurations, all set once
     * in setUp.
     */
    private static Project project;
    private static String mariadbId;
    private static String postgresId;

    @BeforeAll
    static void setUp() throws Exception {
        // c3p0 (under the JDBC client) gives up on a refused login after one try instead of thirty
        System.setProperty("c3p0.acquireRetryAttempts", "1");
        // On MariaDB the database is kept if it exists and only its table is dropped, so each run
        // starts without rows.
        try (Connection connection = DriverManager.getConnection(MARIADB, "josf", "josf"); Statement sql = connection.createStatement()) {
            sql.execute("CREATE DATABASE IF NOT EXISTS josf_test");
            sql.execute("DROP TABLE IF EXISTS josf_test.items");
        }
        // PostgreSQL connects to its default postgres database to drop and recreate the test
        // database, since a database can't be dropped through a connection to itself.
        try (Connection connection = DriverManager.getConnection(POSTGRES + "postgres", "josf", "josf"); Statement sql = connection.createStatement()) {
            sql.execute("DROP DATABASE IF EXISTS josf_test");
            sql.execute("CREATE DATABASE josf_test");
        }
        // Both servers get the same table, so each test's expected rows hold for either one.
        for (String url : new String[] {MARIADB + "josf_test", POSTGRES + "josf_test"}) {
            try (Connection connection = DriverManager.getConnection(url, "josf", "josf")) {
                connection.createStatement().execute("CREATE TABLE items (id INT, name VARCHAR(20))");
                PreparedStatement insert = connection.prepareStatement("INSERT INTO items VALUES (?, ?)");
                // Ids 1 to 12 with names item1 to item12; later asserts rely on id > 10 giving
                // item11 and item12, and on 12 rows in all.
                for (int id = 1; id <= 12; id++) {
                    insert.setInt(1, id);
                    insert.setString(2, "item" + id);
                    insert.execute();
                }
            }
        }
        // The project is made only after the databases exist; the two configurations point at them
        // on ports 3306 and 5432.
        project = new Project("queries");
        mariadbId = create(connection("mariadb", "3306", "josf"));
        postgresId = create(connection("postgresql", "5432", "josf"));
    }

    /**
     * Configurations differ by type, port and password, and the password parameter lets a test
     * build one with a wrong login. The broken query is a misspelled SELECT, which makes the
     * database report a syntax error.
     */
    private static JsonObject connection(String type, String port, String password) {
        return new JsonObject().put("displayName", type).put("databaseType", type).put("hostName", "127.0.0.1").put("port", port)
                .put("databaseName", "josf_test").put("username", "josf").put("password", password).put("isSSL", false)
                .put("queries", new JsonArray().add(new JsonObject().put("queryId", "all").put("title", "all items")
                        .put("executionString", "SELECT * FROM items ORDER BY id"))
                        .add(new JsonObject().put("queryId", "broken").put("title", "broken").put("executionString", "SELEC name FROM items")));
    }

    /**
     * Returns only the generated id of the stored configuration.
     */
    private static String create(JsonObject config) throws Exception {
        return new JsonObject(project.send("POST", "/api/database-configuration/",
                new JsonObject().put("directory", "/").put("databaseConfiguration", config)).body()).getString("id");
    }

    private static HttpResponse<String> testConnection(JsonObject config) throws Exception {
        // each in its own context: a context keeps the client of a configuration without id
        return project.send("POST", "/api/database-modelling/test-connection",
                new JsonObject().put("contextId", project.startContext()).put("dbConfig", config));
    }

    @Test
    void testConnectionAnswersTheProbeOrTheRefusal() throws Exception {
        // The mysql kind is pointed at the MariaDB server on 3306 and must connect as well.
        for (JsonObject good : new JsonObject[] {connection("mariadb", "3306", "josf"), connection("mysql", "3306", "josf"),
                connection("postgresql", "5432", "josf")}) {
            HttpResponse<String> answer = testConnection(good);
            assertEquals(200, answer.statusCode(), answer.body());
            // The body is a JSON string that itself holds a JSON array, so it is decoded twice;
            // the probe must answer exactly one row.
            assertEquals(1, new JsonArray((String) Json.decodeValue(answer.body())).size());
        }
        // The same MariaDB settings with a wrong password; the server answers 500 and passes on
        // the database's own refusal text.
        HttpResponse<String> refused = testConnection(connection("mariadb", "3306", "wrong"));
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("Access denied for user 'josf'"), refused.body());
    }

    @Test
    void queriesReturnRowsOrTheirSyntaxError() throws Exception {
        // One context serves both servers in the loop.
        String contextId = project.startContext();
        for (String id : new String[] {mariadbId, postgresId}) {
            // The configuration id goes in the path, and the query text comes in the body rather
            // than from the stored queries.
            String path = "/api/database-modelling/" + id + "/query/execute";
            HttpResponse<String> rows = project.send("POST", path, new JsonObject().put("contextId", contextId)
                    .put("databaseQuery", new JsonObject().put("executionString", "SELECT name FROM items WHERE id > 10 ORDER BY id")));
            assertEquals(200, rows.statusCode(), rows.body());
            // Only ids 11 and 12 pass the filter, and only the name column is selected, so each
            // row is a one-field object.
            assertEquals(new JsonArray().add(new JsonObject().put("name", "item11")).add(new JsonObject().put("name", "item12")),
                    new JsonArray((String) Json.decodeValue(rows.body())));

            HttpResponse<String> wrong = project.send("POST", path, new JsonObject().put("contextId", contextId)
                    .put("databaseQuery", new JsonObject().put("executionString", "SELEC name FROM items")));
            // A syntax error is a 400 whose body holds the database's message, and that message
            // contains "syntax" on both servers.
            assertEquals(400, wrong.statusCode());
            assertTrue(wrong.body().contains("syntax"), wrong.body());
            // the stored query run as a step comes back ERROR with the database's own message
            JsonObject step = new JsonObject(project.send("PUT", "/api/v2/action", new JsonObject().put("contextId", contextId)
                    .put("databaseAction", new JsonObject().put("databaseId", id).put("queryId", "broken"))).body());
            assertEquals("ERROR", step.getString("result"), step.encode());
            // Once its fixed prefix is stripped, the 400 body must be the tail of the step's
            // message, so both paths report the same database text.
            assertTrue(step.getString("message").endsWith(wrong.body().replace("An error occurred during query execution: ", "")), step.encode());
        }
    }

    /**
     * Runs one database action step in the given context. column is the flat object, data the test
     * data, and options extra settings such as a row number. Since it asserts 200, it only suits
     * steps that run, whether they end in PASS or FAIL.
     */
    private static JsonObject act(String contextId, String actionId, String subActionId, String column, String data, JsonArray options)
            throws Exception {
        JsonObject step = new JsonObject().put("contextId", contextId).put("webAction", new JsonObject().put("actionId", actionId)
                .put("subActionId", subActionId).put("object", new JsonObject().put("type", "flat").put("object", column))
                .put("testdata", new JsonObject().put("data", data)).put("options", options));
        HttpResponse<String> done = project.send("PUT", "/api/v2/action", step);
        assertEquals(200, done.statusCode(), done.body());
        return new JsonObject(done.body());
    }

    @Test
    void databaseActionsWorkOnTheLastQueryResult() throws Exception {
        String contextId = project.startContext();
        // Running the stored query all as a step is what gives the later actions a result to work
        // on.
        HttpResponse<String> queried = project.send("PUT", "/api/v2/action", new JsonObject().put("contextId", contextId)
                .put("databaseAction", new JsonObject().put("databaseId", mariadbId).put("queryId", "all")));
        assertEquals(200, queried.statusCode(), queried.body());
        JsonObject step = new JsonObject(queried.body());
        // A successful query step is reported as INFO.
        assertEquals("INFO", step.getString("result"), queried.body());
        // The rows come back as JSON text inside queryResult.response, and all 12 must be there.
        assertEquals(12, new JsonArray(step.getJsonObject("databaseAction").getJsonObject("queryResult").getString("response")).size());

        JsonArray none = new JsonArray();
        // Row-count data may be an exact number or a comparison: 12 rows pass "12" and ">9" and
        // fail "<9".
        assertEquals("PASS", act(contextId, "db-verify-row-count", "", "", "12", none).getString("result"));
        assertEquals("PASS", act(contextId, "db-verify-row-count", "", "", ">9", none).getString("result"));
        assertEquals("FAIL", act(contextId, "db-verify-row-count", "", "", "<9", none).getString("result"));
        // The last row's name is item12 because the stored query orders by id.
        assertEquals("PASS", act(contextId, "db-verify-datacell", "db-verify-last-row", "name", "item12", none).getString("result"));
        // Select number 2 picks item2, so rows are counted from 1.
        JsonArray second = new JsonArray().add(new JsonObject().put("name", "Select number").put("value", 2));
        assertEquals("PASS", act(contextId, "db-verify-datacell", "db-verify-selected-row", "name", "item2", second).getString("result"));
        // Response-time data is a comparison, here a loose upper bound.
        assertEquals("PASS", act(contextId, "db-verify-query-response-time", "", "", "<60000", none).getString("result"));

        // Extract actions take the buffer name as data: row 3's name goes into picked, and the row
        // count into rows.
        JsonArray third = new JsonArray().add(new JsonObject().put("name", "Select row").put("value", 3));
        act(contextId, "db-extract-datacell", "db-extract-selected-row", "name", "picked", third);
        act(contextId, "db-extract-row-count", "", "", "rows", none);
        // The context's buffers hold extracted values as strings, so the row count reads back as
        // "12".
        JsonObject buffers = new JsonObject(project.send("GET", "/api/test/" + contextId, null).body()).getJsonObject("buffers");
        assertEquals("item3", buffers.getString("picked"));
        assertEquals("12", buffers.getString("rows"));
    }
}
