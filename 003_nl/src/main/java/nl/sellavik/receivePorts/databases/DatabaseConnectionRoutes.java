package nl.sellavik.receivePorts.databases;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.SQLClient;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseFactory;
import nl.sellavik.models.databases.DatabaseInformation;
import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.receivePorts.databases.databaseExceptions.QueryExecutionException;
import nl.sellavik.test.TestContextController;

/**
 * The DatabaseConnectionRoutes class encapsulates database-related operations such as executing queries and testing database connections.
 * It uses Vert.x asynchronous programming model to handle database operations and HTTP requests.
 */
public class DatabaseConnectionRoutes {

    // Logger for this class
    private static Logger LOG = Logger.getLogger(DatabaseConnectionRoutes.class.getName());

    // Executes a database query asynchronously and returns the result as a String.
    public static CompletableFuture<String> executeQuery(SQLClient client, DatabaseQuery query) {
        // Callers get this future at once. It is completed later from the query callback, or right
        // away by the catch block if submitting the query throws.
        CompletableFuture<String> futureResult = new CompletableFuture<>(); // Future for asynchronous result handling

        try {
            client.query(query.getExecutionString(), result -> {
                if (result.succeeded()) {
                    List<JsonObject> rows = new ArrayList<>();
                    // A successful result with no result set is treated like zero rows, so callers
                    // cannot tell the two apart.
                    if (result.result() != null) {
                        rows = result.result().getRows();
                    }

                    // Callers rely on this rule: no rows gives an empty string, never null.
                    // testConnection treats it as a failed connection and sendQuery answers 204.
                    if (!rows.isEmpty()) {
                        // If there are results, complete the future with encoded JSON data
                        futureResult.complete(Json.encode(rows));
                    } else {
                        // If there are no results, complete with an empty string
                        futureResult.complete("");
                    }
                } else {
                    // If the query failed, handle the error; the deepest cause holds the database's own
                    // message (e.g. a refused login behind the pool's "could not acquire")
                    Throwable throwable = result.cause();
                    while (throwable.getCause() != null) {
                        throwable = throwable.getCause();
                    }
                    // The outermost exception is logged so the whole chain stays in the log. The
                    // caller only gets the innermost message, wrapped in QueryExecutionException,
                    // which sendQuery answers with 400.
                    LOG.error(result.cause());

                    // Complete the future exceptionally with a custom exception
                    futureResult.completeExceptionally(new QueryExecutionException(throwable.getMessage()));
                }
            });
        } catch (Exception e) {
            // Handle any unexpected errors
            LOG.error(e);
            String errorMessage = "Unknown error: " + e.getMessage();
            // A plain RuntimeException, unlike QueryExecutionException, makes sendQuery answer 500
            // instead of 400.
            futureResult.completeExceptionally(new RuntimeException(errorMessage));
        }

        return futureResult;
    }

    // Tests a database connection and responds with the outcome.
    public static void testConnection(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject(); // Parse the JSON payload from the request

        try {
            // Extract and map the database configuration from the request
            JsonObject config = request.getJsonObject("dbConfig");
            // The config is turned back into JSON text so Jackson can bind it to
            // DatabaseConfiguration. A missing "dbConfig" key fails here and is answered by the
            // catch block below with 500.
            DatabaseConfiguration dbConfig = ObjectMapper.getMapper().readValue(config.encode(), DatabaseConfiguration.class);

            // Retrieve the test context and controller for executing the connection test
            TestContext ctx = webApp.Starter.contextMap.get(request.getString("contextId"));
            TestContextController ctxCtrl = new TestContextController(ctx);
            Vertx vertx = routingContext.vertx();

            // Prepare a test query based on the database type
            String testQueryString = "";
            // The probe query comes from the DatabaseInformation of the given type, so each
            // supported type must supply a connection query there.
            DatabaseInformation dbInfo =  DatabaseFactory.getDatabaseInfo(dbConfig.getDatabaseType());
            testQueryString = dbInfo.getConnectionQuery();
            DatabaseQuery testQuery = new DatabaseQuery("", "", "", testQueryString);

            // Execute the test query and handle the response
            SQLClient client = ctxCtrl.getSqlClient(vertx, dbConfig);
            CompletableFuture<String> futureResult = executeQuery(client, testQuery);
            // This runs when the query finishes, possibly after testConnection has returned. Every
            // branch must end the response exactly once.
            futureResult.handle((result, exception) -> {
                if (exception != null) {
                    // Handle and log any exceptions
                    HttpServerResponse response = routingContext.response();
                    LOG.error(exception.getMessage());
                    response.setStatusCode(500).end(exception.toString());
                    return null;
                }
                System.out.println(result);
                HttpServerResponse response = routingContext.response();

                // Respond with the connection test result
                if (!result.equals("")) {
                    // The result is already JSON text, so encodePrettily sends it as one quoted
                    // JSON string rather than as an array.
                    response.setStatusCode(200).end(Json.encodePrettily(result));
                } else {
                    // If the result is empty, respond with a 500 error code, indicating connection failure
                    response.setStatusCode(500).end("Connection failed");
                }
                return null;
            });
        }
        catch (Exception e)
        {
            // Handle any unexpected errors
            LOG.error(e);
            HttpServerResponse response = routingContext.response();

            // Respond with an error message
            response.setStatusCode(500).end("Connection failed: " + e.getMessage());
        }
    }

    // Sends a database query as specified in the request, executes it, and responds with the result.
    public static void sendQuery(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject(); // Parse the JSON payload from the request
        String projectId = routingContext.request().headers().get("project-id"); // Extract the project ID from the headers
        String dbConfigId = routingContext.request().getParam("databaseId"); // Extract the database configuration ID from the request parameters

        // Get the test context and controller
        TestContext ctx = webApp.Starter.contextMap.get(request.getString("contextId"));
        TestContextController ctxCtrl = new TestContextController(ctx);
        Vertx vertx = routingContext.vertx();

        try {
            // Read the database configuration based on the project ID and database ID
            DatabaseConfiguration dbConfig = DatabaseConfigurationController.read(projectId, dbConfigId);
            SQLClient client = ctxCtrl.getSqlClient(vertx, dbConfig);

            // Translate the query buffer and map it to the database query object
            String rawTranslatedQuery = ActionRoutes.translateBuffers(request.getJsonObject("databaseQuery").toString(), ctx);
            DatabaseQuery query = ObjectMapper.getMapper().readValue(rawTranslatedQuery, DatabaseQuery.class);

            // Execute the query and handle the response
            CompletableFuture<String> futureResult = executeQuery(client, query);
            HttpServerResponse response = routingContext.response();

            futureResult.handle((result, throwable) -> {

                if (throwable != null) { // Check if an exception occurred during query execution
                    // QueryExecutionException marks a failure reported by the database and gets
                    // 400 without further logging. Anything else is logged and gets 500.
                    if(throwable instanceof QueryExecutionException){ // Handle known exceptions
                        response.setStatusCode(400)
                                .end("An error occurred during query execution: " + throwable.getMessage());
                    }
                    else{ // Handle unknown exceptions
                        LOG.error(throwable);
                        response.setStatusCode(500)
                                .end("An error occurred during query execution: " + throwable.getMessage());
                    }
                } else if (result != null && !result.isEmpty()) { // Check if the result is not empty
                    // Respond with the result
                    response.setStatusCode(200).end(Json.encodePrettily(result));
                } else {
                    // If the result is empty, respond with a 204 status code
                    response.setStatusCode(204).end("No results were returned by the query.");
                }
                return null;
            });
        } catch (Exception exc) {
            // Respond with the exception message
            LOG.error(exc.getMessage());
            HttpServerResponse response = routingContext.response();
            // Failures while loading the configuration, building the client or mapping the query
            // all answer 400.
            response.setStatusCode(400).end("An error occurred during query execution" + exc.getMessage());
        }
    }

    // Return a list of supported databases
    public static void getDatabases(RoutingContext routingContext) {
        JsonArray keyValuePairs = DatabaseFactory.getSupportedDatabases();

        // Prepare and send the HTTP response with the list of databases
        HttpServerResponse response = routingContext.response();
        response.putHeader("content-type", "application/json");
        response.end(Json.encodePrettily(keyValuePairs));
    }
}
