/*
 * Handles HTTP requests that add, list and remove custom API login definitions for the project
 * named in the "project-id" header. Each of the three static handlers logs the request, checks its
 * input and calls one shared CustomLoginController. Each handler ends the response itself: 200 on
 * success, 417 or 400 for bad input, or 500 with the exception message when the controller throws.
 * The constructor is private, so the class is only used through its static handlers.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.Json;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.util.List;

import josf.util.Logger;

import nl.sellavik.receivePorts.api.CustomLoginController;
import nl.sellavik.receivePorts.api.CustomLoginDefinition;

public class CustomAPILoginRoutes {

    private CustomAPILoginRoutes() {
    }

    static Logger log = Logger.getLogger("CustomAPILoginRoutes");
    /**
     * Created once when the class loads and shared by all three handlers across every request.
     */
    private static final CustomLoginController controller = new CustomLoginController();

    public static void create(RoutingContext routingContext) {
        log.info("Received request for custom API login");
        // A missing header gives null, which is passed on to the controller unchecked.
        String projectId = routingContext.request().headers().get("project-id");
        List<FileUpload> fileUploads = routingContext.fileUploads();
        // Zero or several uploads are rejected with 417 before the controller is reached; for
        // example, two attached files log "got 2".
        if (fileUploads.size() != 1) {
            log.error("Expected exactly 1 file upload, got " + fileUploads.size());
            routingContext.response().setStatusCode(417).end("Expected exactly 1 file upload");
            return;
        }
        FileUpload fileUpload = fileUploads.get(0);
        // The null check comes first so startsWith is never called on null; the prefix match also
        // accepts a content type that has parameters after the media type.
        if (fileUpload.contentType() == null || !fileUpload.contentType().startsWith("application/octet-stream")) {
            log.error("Expected content type application/octet-stream, got " + fileUpload.contentType());
            routingContext.response().setStatusCode(400).end("Expected content type application/octet-stream");
            return;
        }
        // Reads the temporary file the upload handler wrote on disk, not the file name the client
        // sent.
        File file = new File(fileUpload.uploadedFileName());
        try {
            controller.create(projectId, file);
            log.info("Successfully added custom API login: " + file.getName());
            // The temporary upload is scheduled for removal at JVM exit only after the controller
            // returned without throwing.
            file.deleteOnExit();
            // The body is a JSON-encoded string literal, so the client receives it in quotes.
            routingContext.response().setStatusCode(200).end(Json.encode("Successfully added custom API login"));
        } catch (Exception e) {
            log.error("Error adding custom API login", e);
            routingContext
                    .response()
                    .setStatusCode(500)
                    .end("Unable to add custom API login: " + e.getMessage());
        }
    }

    public static void read(RoutingContext routingContext) {
        log.info("Received request to list custom API logins");
        String projectId = routingContext.request().headers().get("project-id");
        try {
            // The project's definitions are sent back as a pretty-printed JSON array.
            List<CustomLoginDefinition> loginIds =  controller.read(projectId);
            routingContext
                    .response()
                    .setStatusCode(200)
                    .end(Json.encodePrettily(loginIds));
        } catch (Exception e) {
            log.error("Error listing custom API logins", e);
            routingContext
                    .response()
                    .setStatusCode(500)
                    .end("Unable to list custom API logins: " + e.getMessage());
        }
    }

    public static void delete(RoutingContext routingContext) {
        log.info("Received request to delete custom API login");
        String projectId = routingContext.request().headers().get("project-id");
        String loginId = routingContext.request().getParam("loginId");
        // A missing or whitespace-only loginId stops the request with 400 before the controller is
        // called.
        if (loginId == null || loginId.isBlank()) {
            log.error("Missing required parameter: loginId");
            routingContext.response().setStatusCode(400).end("Missing required parameter: loginName");
            return;
        }
        try {
            controller.delete(projectId, loginId);
            log.info("Successfully deleted custom API login: " + loginId);
            routingContext
                    .response()
                    .setStatusCode(200)
                    .end();
        } catch (Exception e) {
            log.error("Error deleting custom API login", e);
            routingContext
                    .response()
                    .setStatusCode(500)
                    .end("Unable to delete custom API login: " + e.getMessage());
        }
    }

}
