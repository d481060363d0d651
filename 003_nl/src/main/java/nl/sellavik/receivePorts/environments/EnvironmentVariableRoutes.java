/*
 * Keeps each project's environment-specific variable values in environment-variables.json, whose
 * location the shared controller resolves. Each handler reads the project id from the "project-id"
 * header and loads the whole file into an EnvironmentVariableModel. It then edits the list in
 * memory, rewrites the entire file, and answers with JSON and a status code. An entry links an
 * environment id to a variable id, and create checks that both exist through
 * EnvironmentModelRoutes and VariableModelRoutes. getVariablesByEnvironmentId turns the stored
 * entries of one environment into a map from variable name to value.
 */
package nl.sellavik.receivePorts.environments;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import josf.model.environments.EnvironmentVariable;
import josf.model.environments.EnvironmentVariableModel;
import josf.model.environments.Variable;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;

import org.hashids.Hashids;

public class EnvironmentVariableRoutes {
    /**
     * Passed both to the controller and to every getFilePath call, so all methods here read and
     * write the same per-project file.
     */
    private static final String filename = "environment-variables.json";
    /**
     * Encoder for new entry ids: minimum length 3, a fixed alphabet, and a salt that differs from
     * the one used in VariableModelRoutes.
     */
    private static Hashids hashids = new Hashids("environment-variables", 3, "acefghkopqrstxy123456789");
    /**
     * This class owns its own controller instance, so the settings applied below do not reach the
     * one in VariableModelRoutes.
     */
    private static EnvironmentController controller = new EnvironmentController();
    static {
        // Runs once when the class loads, before any handler, so the controller knows the encoder
        // and the filename when the first request arrives.
        controller.setHashids(hashids);
        controller.setFilename(filename);
    }

    /**
     * Adds one entry from the JSON body and answers 201 with the stored entry, including its new
     * id. Storage is created first when missing, so the read below finds a file. Any IOException,
     * whether from parsing the body or from touching the file, leaves status 500 with an empty
     * object body.
     */
    public static void create(RoutingContext ctx){
        String projectId = ctx.request().headers().get("project-id");
        controller.createStorageIfNotExists(projectId, filename, new EnvironmentVariableModel());
        int statusCode = HttpResponseStatus.CREATED.code();
        JsonObject response = new JsonObject();
        try {
            // Transform the submitted json object to a environment-variables-object
            EnvironmentVariable newEnvironmentVariable = ObjectMapper.getMapper().readValue(ctx.body().asString(), EnvironmentVariable.class);

            // Get the environment-variables
            EnvironmentVariableModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentVariableModel.class);
            // Check if an environment-variable for the same environment and variable already exists
            boolean isUnique = model.getEnvironmentVariables().stream().filter(env -> env.getEnvironmentId().equalsIgnoreCase(newEnvironmentVariable.getEnvironmentId()) && env.getVariableId().equalsIgnoreCase(newEnvironmentVariable.getVariableId())).collect(Collectors.toList()).size() == 0;

            boolean environmentExists = EnvironmentModelRoutes.environmentExists(projectId, newEnvironmentVariable.getEnvironmentId());

            boolean variableExists = VariableModelRoutes.variableExists(projectId, newEnvironmentVariable.getVariableId());

            // Checks run in this order: a duplicate pair gives 409 even if the environment is also
            // unknown. isUnique compares both ids ignoring case, so an existing "Env1"/"Var1"
            // makes a new "env1"/"var1" a conflict.
            if(!isUnique){
                statusCode = HttpResponseStatus.CONFLICT.code();
                response = new ErrorResponse("0", "Environment variable already exists").getErrorResponse();
            } else if(!environmentExists){
                statusCode = HttpResponseStatus.NOT_FOUND.code();
                response = new ErrorResponse("0", "Environment does not exist").getErrorResponse();
            } else if(!variableExists){
                statusCode = HttpResponseStatus.NOT_FOUND.code();
                response = new ErrorResponse("0", "Variable does not exist").getErrorResponse();
            } else{
                // Create an id for the environment-variables and add it to the previous list
                newEnvironmentVariable.setId(hashids.encode(System.currentTimeMillis()));
                // The id is the Hashids encoding of the current time in milliseconds, at least
                // three characters long, and the new entry is appended at the end of the list.
                model.getEnvironmentVariables().add(newEnvironmentVariable);

                // Rewrite the file
                BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
                // The whole model is serialised and replaces the file contents, so entries not
                // touched here are written back as they were read.
                writer.write(Json.encodePrettily(model));
                writer.close();

                // Generate the JSON to return
                response = new JsonObject(Json.encode(newEnvironmentVariable));
            }
        } catch (IOException ioEx){
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Looks up the single entry for the environmentId and variableId path parameters through the
     * controller. A NotFoundException from that lookup maps to 404 with an error body, and an
     * IOException maps to 500 with an empty object.
     */
    public static void readVariable(RoutingContext ctx){
        String projectId = ctx.request().headers().get("project-id");
        controller.createStorageIfNotExists(projectId, filename, new EnvironmentVariableModel());
        int statusCode = HttpResponseStatus.OK.code();
        JsonObject response = new JsonObject();
        String environmentId = ctx.pathParam("environmentId");
        String variableId = ctx.pathParam("variableId");

        try {
            EnvironmentVariable envVar = controller.getEnvironmentVariable(projectId, environmentId, variableId);
            response = new JsonObject(Json.encode(envVar));

        } catch (IOException ioEx){
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        } catch (NotFoundException notFoundException) {
            statusCode = HttpResponseStatus.NOT_FOUND.code();
            response = new ErrorResponse("0", "Environment variable not found").getErrorResponse();
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Returns the whole stored model, wrapper and list, as JSON. As in create, storage is created
     * first when missing.
     */
    public static void readAll(RoutingContext ctx){
        String projectId = ctx.request().headers().get("project-id");
        controller.createStorageIfNotExists(projectId, filename, new EnvironmentVariableModel());
        int statusCode = HttpResponseStatus.OK.code();
        JsonObject response = new JsonObject();

        try {
            EnvironmentVariableModel model = controller.getAllEnvironmentVariables(projectId);
            response = new JsonObject(Json.encode(model));
        } catch (IOException ioEx){
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Takes the environment id from the "id" field of the JSON body and the context id from the
     * path, and has the controller activate that environment's variables for the context. It then
     * hands the same ctx to EnvironmentModelRoutes.activate. This method sends no response itself,
     * and activation happens before that call.
     */
    public static void activateAndLoad(RoutingContext ctx){
        String projectId = ctx.request().headers().get("project-id");
        String contextId = ctx.pathParam("contextId");
        String environmentId = ctx.body().asJsonObject().getString("id");
        controller.activateVariables(projectId, environmentId, contextId);
        EnvironmentModelRoutes.activate(ctx);
    }

    /**
     * Replaces the entry whose environment id and variable id both match the body, ignoring case;
     * the stored entry's own id plays no part in matching. No createStorageIfNotExists call
     * happens here. No match gives 404 with an empty object body, and an IOException gives 500.
     */
    public static void update(RoutingContext ctx) {
        int statusCode = HttpResponseStatus.OK.code();
        JsonObject response = new JsonObject();
        String projectId = ctx.request().headers().get("project-id");
        try {
            // Transform the submitted json object to a environment-variables-object
            EnvironmentVariable updatableEnvironment = ObjectMapper.getMapper().readValue(ctx.body().asString(), EnvironmentVariable.class);

            // Get the environment-variables
            EnvironmentVariableModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentVariableModel.class);

            // Check if an environment-variable for the same environment and variable exists
            Optional<EnvironmentVariable> oldEnvironmentVariable = model.getEnvironmentVariables().stream().filter(env -> env.getEnvironmentId().equalsIgnoreCase(updatableEnvironment.getEnvironmentId()) &&
                    env.getVariableId().equalsIgnoreCase(updatableEnvironment.getVariableId())).findAny();
            boolean exists = oldEnvironmentVariable.isPresent();

            if (!exists) {
                statusCode = HttpResponseStatus.NOT_FOUND.code();
            } else {
                // Remove the old environment-variables and add the new environment-variables
                model.getEnvironmentVariables().remove(oldEnvironmentVariable.get());
                // List.remove drops the first element equal to the match and the replacement is
                // appended, so the updated entry moves to the end of the list.
                model.getEnvironmentVariables().add(updatableEnvironment);

                // Rewrite the file
                BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(model));
                writer.close();

                // Generate the JSON to return
                response = new JsonObject(Json.encode(updatableEnvironment));
            }
        } catch (IOException ioEx) {
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Removes the entry whose id equals the "id" path parameter, ignoring case, and rewrites the
     * file. An unknown id answers 204 and a removal answers 200; neither sends a body, and an
     * IOException gives 500.
     */
    public static void delete(RoutingContext ctx) {
        int statusCode = HttpResponseStatus.OK.code();
        String projectId = ctx.request().headers().get("project-id");
        try {
            String deletableEnvironmentId = ctx.pathParam("id");


            EnvironmentVariableModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentVariableModel.class);

            Optional<EnvironmentVariable> optionalEnvironment = model.getEnvironmentVariables().stream().filter(env -> env.getId().equalsIgnoreCase(deletableEnvironmentId)).findAny();
            boolean exists = optionalEnvironment.isPresent();

            if (!exists) {
                statusCode = HttpResponseStatus.NO_CONTENT.code();
            } else {

                model.getEnvironmentVariables().remove(optionalEnvironment.get());

                // Rewrite the file
                BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(model));
                writer.close();
            }
        } catch (IOException ioEx) {
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        ctx.response().setStatusCode(statusCode).end();
    }

    /**
     * Removes every entry pointing at the given variable id, ignoring case, and rewrites the file
     * even when nothing matched. VariableModelRoutes.delete calls this after removing a variable,
     * and an IOException goes back to that caller.
     */
    static void deleteByVariableId(String projectId, String deletableVariableId) throws IOException {
        EnvironmentVariableModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentVariableModel.class);

        List<EnvironmentVariable> deletableEnvironmentVars = model.getEnvironmentVariables().stream().filter(envvar -> envvar.getVariableId().equalsIgnoreCase(deletableVariableId)).collect(Collectors.toList());

        // Matches were first collected into a separate list, so removing them does not change the
        // model's list while a stream is still walking it.
        deletableEnvironmentVars.forEach(environmentVariable -> {
            model.getEnvironmentVariables().remove(environmentVariable);
        });
        BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
        writer.write(Json.encodePrettily(model));
        writer.close();
    }

    /**
     * Works like deleteByVariableId, but matches on the environment id, so it clears every value
     * stored for one environment.
     */
    static void deleteByEnvironmentId(String projectId, String deletableEnvironmentId) throws IOException {
        EnvironmentVariableModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentVariableModel.class);

        List<EnvironmentVariable> deletableEnvironmentVars = model.getEnvironmentVariables().stream().filter(envvar -> envvar.getEnvironmentId().equalsIgnoreCase(deletableEnvironmentId)).collect(Collectors.toList());

        deletableEnvironmentVars.forEach(environmentVariable -> model.getEnvironmentVariables().remove(environmentVariable));
        BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
        writer.write(Json.encodePrettily(model));
        writer.close();
    }

    /**
     * Builds a map from variable name to this environment's value. For example, an entry for
     * environment "e1" that points at a variable named "host" with value "localhost" yields
     * {"host": "localhost"}.
     */
    public static Map<String, String> getVariablesByEnvironmentId(String projectId, String activeEnvironmentId){
        Map<String, String> activeEnvVars = new HashMap<String, String>();
        try {
            // Get environment variables based on selected environment
            EnvironmentVariableModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentVariableModel.class);
            List<EnvironmentVariable> envVars = model.getEnvironmentVariables().stream().filter(environmentVariable -> environmentVariable.getEnvironmentId().equalsIgnoreCase(activeEnvironmentId)).collect(Collectors.toList());

            // Get variables based on variable ids of the environment variables
            envVars.forEach(envVar -> {
                // The existence check guards getVariableById, which throws
                // IllegalArgumentException rather than IOException for an absent id, so entries
                // whose variable is gone are skipped. Both calls read variables.json again for
                // each entry.
                if(VariableModelRoutes.variableExists(projectId, envVar.getVariableId())){
                    try {
                        Variable var = VariableModelRoutes.getVariableById(projectId, envVar.getVariableId());
                        // If two entries resolve to the same variable name, HashMap.put keeps the
                        // later value.
                        activeEnvVars.put(var.getName(), envVar.getValue());
                    } catch (IOException notFound){
                        controller.logger.error("The variable or variable file does not exist.", notFound);
                    }

                }
            });
            return activeEnvVars;
        } catch(IOException ignore){

        }
        // If the environment-variables file can't be read, the empty catch above falls through and
        // the map comes back empty.
        return  activeEnvVars;
    }
}
