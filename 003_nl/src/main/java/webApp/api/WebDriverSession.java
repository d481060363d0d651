package webApp.api;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;

import josf.action.web.WebAUT;
import josf.hooks.HooksController;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.ReceivePorts;
import nl.sellavik.receivePorts.TestContextRoutes;
import nl.sellavik.test.TestContextController;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriverException;

import webApp.Starter;

/**
 * The routes of the web driver
 */
public class WebDriverSession extends AbstractVerticle {

    /**
     * Logs under the ReceivePorts class name, not this class.
     */
    static Logger log = Logger.getLogger(ReceivePorts.class.getName());


    /**
     * Start a session / start a connection with the web driver
     *
     * @param routingContext the context of the route
     */
    public static void start(RoutingContext routingContext) {

        // Properties for returning a REST request
        int statusCode = 201;
        JsonObject response = new JsonObject();
        try {

            // The identifier of the context (used to access the context map)
            String ctxId = routingContext.request().getParam("contextId");
            // The context
            TestContext ctx = Starter.contextMap.get(ctxId);

            // The context controller is needed to to some environment operations
            TestContextController contextController = new TestContextController(ctx);

            // Starts web session
            WebAUT aut = contextController.getWebAUT();
            // The browser stops on a missing object unless the context preferences say to continue
            // on error.
            aut.setStopWhenObjectNotFound(!ctx.getPreferences().continueOnError);

        } catch (ApplicationUnderTestException | IOException | WebDriverException autEx) {
            // An error occurred, return error json
            statusCode = 404;
            // Failures to start the browser answer with status 404 and an error body instead of
            // 201.
            response = new ErrorResponse("0", "Error starting a new web browser.", null, autEx, "http://docs.example/en/latest/faq/#run-time-errors").getErrorResponse();
            log.error("Error starting the web driver.", autEx);
        }
        // setup header for JSON form post
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }


    /**
     * Stop web session / stop a connection with the web driver
     *
     * @param routingContext the context of the route
     */
    public static void stop(RoutingContext routingContext) {
        JsonObject returnedJsonObject = new JsonObject();

            // The identifier of the context (used to access the context map)
            String ctxId = routingContext.request().getParam("contextId");
            // The context
            TestContext ctx = Starter.contextMap.get(ctxId);
            // Properties for returning a REST request
            int statusCode = 200;

           WebAUT aut = null;
            try{
            // An unknown contextId makes ctx null, so this throws, and so does the finally block.
            aut =  ctx.getWebAUT();
            if (aut != null) {
                HooksController.runBeforeWebDriverStopsHooks(ctx);
                // Hooks run around quit; the web AUT is removed in the finally block even when a
                // hook or quit throws.
                aut.getWebDriver().quit();
                HooksController.runAfterWebDriverStopsHooks(ctx);
            }
        } finally {
        // Get rid of that web aut
        ctx.removeWebAut(aut);
    }

        // setup header for JSON form post
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(returnedJsonObject));
    }


    /**
     * Getting the screen shot of the web driver
     *
     * @param routingContext the context of the route
     */
    public static void getScreenshot(RoutingContext routingContext) {

        JsonObject response = new JsonObject();
        String ctxId = routingContext.request().getParam("id");
        TestContext ctx = Starter.contextMap.get(ctxId);
        int statusCode = 200;

        try {
            WebAUT aut = ctx.getWebAUT();
            String base64Image = aut.getTakesScreenshot().getScreenshotAs(OutputType.BASE64);
            response.put("base64Image", base64Image);
        } catch (IndexOutOfBoundsException | WebDriverException | NullPointerException noBrowserFound) {
            statusCode = 404;
            response = new ErrorResponse("0", "Context or browser not found with ID " + ctxId).getErrorResponse();
        }
        // setup header for JSON form post
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }


    /**
     * Ping the web driver; this will tell if the connection is established
     *
     * @param routingContext the context of the route
     */
    public static void ping(RoutingContext routingContext) {
        // Delegates entirely to the test context routes.
        TestContextRoutes.pingBrowser(routingContext);
    }


    /**
     * Points the client to the browser driver documentation
     *
     * @param routingContext the context of the route
     */
    public static void downloadDrivers(RoutingContext routingContext) {

        // Sends status 301 with only a JSON body and no Location header, so the client has to read
        // the message to follow it.
        int statusCode = 301;
        JsonObject response = new ErrorResponse("0", "Refer to https://help.example/browser-drivers").getErrorResponse();

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }
}
