/*
 * Moves feature files into a trash folder and renames them inside a project's "gherkin/features"
 * directory. The project is found through the workspace by the "project-id" header. Both handlers
 * build paths from client-given relative strings and pass them through requireInside before any
 * file is touched. Each responds with JSON: an empty object on success, or an ErrorResponse with
 * status 400 when an IOException occurs.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nl.sellavik.models.ErrorResponse;

import webApp.Starter;

/**
 * Routes of file manager
 */
public class FileManagerRoutes extends AbstractVerticle {
    public static void moveToTrash(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String deletePath = routingContext.request().getParam("path");
        String projectId = routingContext.request().headers().get("project-id");
        String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
        // The trash entry mirrors the relative path, so "a/b.feature" goes to
        // "features/trash/a/b.feature" and keeps its folder layout.
        Path trashPath = Paths.get(projectLocation, "gherkin", "features", "trash", deletePath);
        Path toDelete = Paths.get(projectLocation, "gherkin", "features", deletePath);
        try {
            // With deletePath "../x" the trash path normalizes to "features/x", which is outside
            // the trash folder, so the request fails with 400 before any directory is created.
            requireInside(Paths.get(projectLocation, "gherkin", "features", "trash"), trashPath);
            requireInside(Paths.get(projectLocation, "gherkin", "features"), toDelete);
            // Missing folders under the trash are created so the move has a parent directory to
            // land in.
            if (!Files.exists(trashPath.getParent())) {
                Files.createDirectories(trashPath.getParent());
            }
            // Files.move without options fails if the trash already holds an entry at that path;
            // this is reported like any other IOException.
            Files.move(toDelete, trashPath);
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to move to trash: " + trashPath, null, ioEx).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }
    public static void rename(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
        String oldPath = request.getString("oldPath");
        String newPath = request.getString("newPath");
        try {
            Path featuresPath = Paths.get(projectLocation, "gherkin", "features");
            // Both the old and the new path are checked against the features root before the move
            // runs.
            Files.move(requireInside(featuresPath, Paths.get(projectLocation, "gherkin", "features", oldPath)),
                    requireInside(featuresPath, Paths.get(projectLocation, "gherkin", "features", newPath)));
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to rename file or folder", request, ioEx).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Compares absolute, normalized forms so ".." segments are resolved before the test.
     * Path.startsWith compares whole name elements, so "features2" is not inside "features".
     * Returns the path unchanged so the check can be nested in a call.
     */
    private static Path requireInside(Path basePath, Path path) throws IOException {
        if (!path.toAbsolutePath().normalize().startsWith(basePath.toAbsolutePath().normalize())) {
            throw new IOException("Path is outside of the features folder: " + path);
        }
        return path;
    }

}
