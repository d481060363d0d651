/*
 * Vert.x route handlers for the workspace: listing projects, proposing a default project location,
 * creating, inspecting and deleting projects, and changing AI settings, project settings, version
 * and description. Most handlers build a fresh WorkspaceController for each request.
 * updateProjectVersion and setProjectDescription instead act on the shared workspace from
 * Starter.getWorkspace(). Each handler fills a Buffer and ends the response with a JSON content
 * type and a content-length equal to the buffer's byte count. Handlers that return a body answer
 * 200 on success, and those that only change state answer 204.
 */
package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import josf.storage.workspace.AISettingsInterface;
import josf.storage.workspace.ProjectInfo;
import josf.storage.workspace.ProjectModel;
import josf.storage.workspace.ProjectProspectLocation;
import josf.storage.workspace.WorkspaceController;
import josf.storage.workspace.WorkspaceModel;
import josf.test.ProjectType;
import josf.test.ProxySettings;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;

import webApp.Starter;

public class WorkspaceRoutes {

    /**
     * Shared by every handler, but only read logs through it: a warning for an unreadable
     * project.json and an error for a failed serialization.
     */
    static Logger logger = Logger.getLogger(WorkspaceRoutes.class.getName());

    /**
     * reads the workspace into WorkspaceModel and sends this as a response
     * @param routingContext
     */
    public static void read(RoutingContext routingContext){
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        WorkspaceController controller = new WorkspaceController();
        try {
            // The controller supplies the workspace model. The loop below enriches each listed
            // project before the whole model is serialized as the response.
            WorkspaceModel workspaceModel = controller.read();
            workspaceModel.getProjects().forEach(project -> {
                // Each project's version comes from project.json directly inside its location; for
                // example, location /work/shop is read from /work/shop/project.json.
                File projectFile = Paths.get(project.getLocation(),
                        "project.json").toFile();
                // A project with no such file keeps its current version and exists flag untouched.
                if(projectFile.exists()) {
                    try {
                        ProjectInfo projectInfo = ObjectMapper.getMapper()
                                .readValue(projectFile, ProjectInfo.class);
                        // Set on the in-memory project object, which is what gets serialized
                        // below.
                        project.version = projectInfo.getProjectVersion();
                    }catch(Exception unknownException){
                        // Any failure to parse one project's file marks only that project as not
                        // existing and logs it, so the remaining projects are still processed and
                        // listed.
                        project.setExists(false);
                        logger.warn(String.format("There was an error " +
                                "reading the projectInfo file for the project " +
                                "located at %s ", project.getLocation()));
                    }

                }
            });
            // Serializes the whole model, including the versions and exists flags set in the loop,
            // through the shared mapper.
            response.appendBytes(
                    ObjectMapper.getMapper().writeValueAsBytes(workspaceModel));
        } catch (JsonProcessingException e){
            logger.error(e);
        }
        // The content-length is buffer.length(), which counts bytes rather than characters.
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type",
                        "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .end(response);
    }

    /**
     * Answers with a JSON object holding the controller's default project location, the server's
     * file and line separators, and the absolute path of the process's working directory under the
     * key forbiddenLocation.
     */
    public static void getDefaultProjectLocation(RoutingContext routingContext){
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        WorkspaceController controller = new WorkspaceController();
        Path projectLocation;
        projectLocation = controller.getDefaultProjectLocation();
        JsonObject defaultProjectLocation = new JsonObject();
        // An empty path made absolute resolves to the JVM's current working directory; for
        // example, a server started from /opt/app yields "/opt/app".
        String josfInstallPath = Paths.get("")
                .toAbsolutePath().toString();
        defaultProjectLocation.put("location", projectLocation.toString());
        defaultProjectLocation.put("fileSeparator", File.separator);
        // The platform line separator is "\n" on Unix-like systems and "\r\n" on Windows.
        defaultProjectLocation.put("lineSeparator", System.getProperty("line.separator"));
        defaultProjectLocation.put("forbiddenLocation", josfInstallPath);
        response.appendBytes(defaultProjectLocation.toString().getBytes());
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type",
                        "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .end(response);
    }

    /**
     * Creates a new project and sends it back as a response.
     * Also, creates a folder at the location (path) supplied by the
     * creation form data.
     * @param routingContext
     */
    public static void createProject(RoutingContext routingContext){
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        WorkspaceController controller = new WorkspaceController();

        try {
            // The body comes in one of two shapes: a wrapper such as {"projectType": ...,
            // "project": {...}, "proxy": {...}}, or the project fields at the top level. In the
            // flat shape the proxy settings stay null.
            JsonObject bodyAsJson = routingContext.body().asJsonObject();
            String projectModel = "";
            ProxySettings proxySettings = null;
            // Falls back to WEB_AUTOMATION when projectType is absent; a given value must match an
            // enum constant name exactly.
            ProjectType type = ProjectType.valueOf(bodyAsJson.getString("projectType", "WEB_AUTOMATION"));
            if (bodyAsJson.getJsonObject("project") != null) {
                projectModel = bodyAsJson.getJsonObject("project").toString();
                // A proxy object is read only inside the wrapper shape; with no proxy key,
                // proxySettings stays null.
                if (bodyAsJson.getJsonObject("proxy") != null) {
                    proxySettings = ObjectMapper.getMapper().readValue(bodyAsJson.getJsonObject("proxy").toString(), ProxySettings.class);
                }
            } else {
                projectModel = bodyAsJson.toString();
            }
            // Both shapes end up as JSON text, so a single readValue turns either one into a
            // ProjectModel.
            ProjectModel newProject = ObjectMapper.getMapper().readValue(projectModel, ProjectModel.class);

            Path projectLocation = Paths.get(newProject.getLocation());
            // The directory and any missing parents are created before addProject. If creation
            // fails, the IOException skips registration entirely.
            if (!Files.exists(projectLocation)) {
                Files.createDirectories(projectLocation);
            }
            controller.addProject(newProject, type, proxySettings);
            // Echoes the parsed model, encoded by Vert.x Json rather than the shared mapper.
            response.appendBytes(Json.encode(newProject).getBytes());
        } catch (IOException e) {
            // JsonProcessingException extends IOException, so malformed project or proxy JSON and
            // a failed directory creation all end here. The response is 417 with an empty body.
            statusCode = HttpResponseStatus.EXPECTATION_FAILED.code();
        }
        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode).end(response);
    }

    public static void getProjectProspectInformation(RoutingContext routingContext){
        Buffer response = Buffer.buffer();
        int statusCode = 200;
        // The path parameter is made absolute against the working directory; for example, "shop"
        // from /opt/app becomes /opt/app/shop, while an absolute path is kept as given.
        String encodedPath = new File(routingContext.request().getParam("path")).getAbsolutePath();
        try {
            // Paths.get throws InvalidPathException for text the file system cannot represent as a
            // path.
            Path projectLocation = Paths.get(encodedPath);
            response.appendBytes(Json.encode(new ProjectProspectLocation(projectLocation)).getBytes());
        } catch (InvalidPathException incorrectPath){
            // An unusable path gives 422 with an ErrorResponse carrying code "0" and the exception
            // message.
            statusCode = HttpResponseStatus.UNPROCESSABLE_ENTITY.code();
            JsonObject errorResponse = new ErrorResponse("0", incorrectPath.getMessage()).getErrorResponse();
            response.appendBytes(Json.encode(errorResponse).getBytes());
        }
        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode).end(response);
    }

    public static void deleteProject(RoutingContext routingContext){
        Buffer response = Buffer.buffer();
        int statusCode = 204;
        // The project id comes from the "id" request parameter.
        String projectId = routingContext.request().getParam("id");
        WorkspaceController controller = new WorkspaceController();
        controller.removeProject(projectId);
        // Once removeProject returns, the reply is 204 with an empty body and content-length 0.
        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode).end(response);
    }

    public static void updateAiSettings(RoutingContext routingContext){
        Buffer response = Buffer.buffer();
        int statusCode = 204;
        // The target project comes from the "project-id" header rather than a request parameter.
        String projectId = routingContext.request().headers().get("project-id");
        try {
            String raw = routingContext.body().asString();
            // A request without a body passes null settings on to the controller; any other body
            // must parse as AISettingsInterface.
            AISettingsInterface settings = raw != null ? ObjectMapper.getMapper().readValue(raw, AISettingsInterface.class) : null;
            WorkspaceController controller = new WorkspaceController();
            controller.updateAiSettings(projectId, settings);
        } catch (IOException e) {
            // readValue throws before the controller is created, so a body that fails to parse
            // changes nothing and yields 422.
            statusCode = HttpResponseStatus.UNPROCESSABLE_ENTITY.code();
        }
        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode).end(response);
    }

    public static void updateProjectName(RoutingContext routingContext){
        Buffer response = Buffer.buffer();
        int statusCode = 204;
        ProjectModel project = null;
        try {
            // The whole body is read as a ProjectModel, and that model is then handed to
            // updateProjectSettings.
            project = ObjectMapper.getMapper().readValue(
                    routingContext.body().asString(),
                    ProjectModel.class
            );
        } catch (IOException e) {
            // A body that fails to parse sets 422.
            statusCode = HttpResponseStatus.UNPROCESSABLE_ENTITY.code();
        }
        WorkspaceController controller = new WorkspaceController();
        controller.updateProjectSettings(project);
        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", ""+response.length())
                .setStatusCode(statusCode).end(response);
    }

    /**
     * Updates the version of the project with the given id.
     */
    public static void updateProjectVersion(RoutingContext routingContext){
        Buffer response = Buffer.buffer();
        int statusCode = 204;
        String projectId = routingContext.request().getParam("id");

        // A missing or empty id yields 400 with an empty body, and the workspace is not touched.
        if (projectId == null || projectId.isEmpty()) {
            statusCode = 400; // Bad Request
        } else {
            try {
                // Works on the shared workspace from Starter instead of a new WorkspaceController.
                Starter.getWorkspace().updateProjectVersion(projectId);
            } catch (IllegalArgumentException e) {
                statusCode = 400; // Bad Request
                response.appendString("{\"error\": \"" + e.getMessage() + "\"}");
            } catch (Exception e) {
                statusCode = 500; // Internal Server Error
                response.appendString("{\"error\": \"Internal server error: " + e.getMessage() + "\"}");
            }
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", String.valueOf(response.length()))
                .setStatusCode(statusCode).end(response);
    }

    public static void setProjectDescription(RoutingContext routingContext){
        Buffer response = Buffer.buffer();
        int statusCode = 204;
        // The project is chosen by the "project-id" header, and the whole body text becomes the
        // description verbatim.
        String projectId = routingContext.request().headers().get("project-id");
        String description = routingContext.body().asString();

        if (projectId == null || projectId.isEmpty()) {
            statusCode = 400; // Bad Request
        } else {
            try {
                // Sets the description directly on the project object held by the shared
                // workspace.
                Starter.getWorkspace().getProject(projectId).setDescription(description);
            } catch (IllegalArgumentException e) {
                statusCode = 400; // Bad Request
                response.appendString("{\"error\": \"" + e.getMessage() + "\"}");
            } catch (Exception e) {
                statusCode = 500; // Internal Server Error
                response.appendString("{\"error\": \"Internal server error: " + e.getMessage() + "\"}");
            }
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", String.valueOf(response.length()))
                .setStatusCode(statusCode).end(response);
    }
}
