package nl.sellavik.receivePorts;

import io.vertx.core.Vertx;
import io.vertx.ext.web.RoutingContext;

import josf.services.TelemetryService;
import josf.util.Logger;

/**
 * System level routes of the JOSF server.
 */
public class SystemRoutes {

    private static final Logger logger = Logger.getLogger(SystemRoutes.class.getName());

    /**
     * Answers the request first and then closes vert.x, which ends the JOSF process.
     */
    public static void shutdown(RoutingContext routingContext, Vertx vertx) {
        logger.info("Shutdown requested, stopping JOSF");
        // Closing happens only after the response has ended, so the client gets its 200 before the
        // server goes away.
        routingContext.response()
                .setStatusCode(200)
                .end()
                .onComplete(ended -> {
                    // Pending telemetry is flushed before the server goes down.
                    TelemetryService.shutdown();
                    vertx.close().onComplete(closed -> {
                        // A failed close is only logged; the 200 has already been sent by then.
                        if (closed.failed()) {
                            logger.error("Unable to close vert.x", closed.cause());
                        }
                    });
                });
    }
}
