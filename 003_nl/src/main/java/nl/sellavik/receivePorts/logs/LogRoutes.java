/*
 * HTTP handlers over LogsController: one lists the log history as a JSON array, and the other
 * sends the contents of one log file as plain text. Each handler fills a buffer before it
 * responds, so the content-length header always equals the number of bytes sent.
 */
package nl.sellavik.receivePorts.logs;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import josf.logs.LogsController;
import josf.util.Logger;

/**
 * Routes for listing the log files of this JOSF instance and reading one of them.
 */
public class LogRoutes {

    private static final Logger logger = Logger.getLogger(LogRoutes.class.getName());

    /**
     * Answers the names of all log files in the logs folder.
     */
    public static void getAllLogPaths(RoutingContext routingContext) {
        // The result of getHistory is wrapped in a JsonArray, so an empty history answers [].
        LogsController controller = new LogsController();
        Buffer response = Buffer.buffer(new JsonArray(controller.getHistory()).encode());
        routingContext.response()
                .setStatusCode(200)
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .end(response);
    }

    /**
     * Answers the raw content of the log file named by the path parameter.
     */
    public static void getLogging(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String logFile = routingContext.request().getParam("path");
        LogsController controller = new LogsController();
        try {
            // getFilePath refuses bad names with IllegalArgumentException, which is answered as
            // 400 with its message. The existence check runs before the read, so a missing file
            // gives a 404 with an empty body rather than an IOException and a 500.
            Path path = controller.getFilePath(logFile);
            if (Files.exists(path)) {
                response.appendString(controller.getRawLogs(logFile));
            } else {
                statusCode = HttpResponseStatus.NOT_FOUND.code();
            }
        } catch (IllegalArgumentException e) {
            statusCode = HttpResponseStatus.BAD_REQUEST.code();
            response.appendString(e.getMessage());
        } catch (IOException e) {
            // Read failures on an existing file are logged here and answered as 500 with no body.
            logger.error("Unable to read log file " + logFile, e);
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "text/plain; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .end(response);
    }
}
