/*
 * Exposes the workspace's TelemetryModel over HTTP as JSON. The read handler serializes the stored
 * model, and the update handler parses the posted model, hands it to TelemetryService and echoes
 * it back. Both handlers build the body before responding, so content-length matches what is sent.
 */
package nl.sellavik.receivePorts.telemetry;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;

import josf.services.TelemetryService;
import josf.storage.workspace.TelemetryModel;
import josf.storage.workspace.WorkspaceController;
import josf.util.Logger;
import josf.util.ObjectMapper;

/**
 * Routes for reading and changing the telemetry settings kept in the workspace.
 */
public class TelemetryRoutes {

    private static final Logger logger = Logger.getLogger(TelemetryRoutes.class.getName());

    /**
     * Answers the telemetry settings of the workspace; null when none have been chosen yet.
     */
    public static void getTelemetryConfig(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        try {
            TelemetryModel model = new WorkspaceController().getTelemetryModel();
            // A serialization failure is the only error caught here; it becomes a 500 with an
            // empty body.
            response.appendBytes(ObjectMapper.getMapper().writeValueAsBytes(model));
        } catch (IOException e) {
            logger.error("Unable to write the telemetry settings", e);
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .end(response);
    }

    /**
     * Stores the posted telemetry settings in the workspace and applies them to the running
     * telemetry service.
     */
    public static void updateTelemetryConfig(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        try {
            // Parsing comes first, so malformed JSON fails with IOException before
            // TelemetryService.updateConfig is reached, and nothing is changed.
            TelemetryModel model = ObjectMapper.getMapper().readValue(routingContext.body().asString(), TelemetryModel.class);
            TelemetryService.updateConfig(model);
            // The reply echoes the parsed model, not a fresh read from the workspace.
            response.appendBytes(ObjectMapper.getMapper().writeValueAsBytes(model));
        } catch (IOException | IllegalArgumentException e) {
            // An IllegalArgumentException, from parsing or from updateConfig, is answered with 422
            // and an empty body, the same as unparseable input.
            statusCode = HttpResponseStatus.UNPROCESSABLE_ENTITY.code();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .end(response);
    }
}
