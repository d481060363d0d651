/*
 * Keeps each project's named variables in variables.json, located through this class's own
 * EnvironmentController. Every handler reads the "project-id" header, loads the whole file into a
 * VariablesModel, edits the list in memory and rewrites the file before answering. Deleting a
 * variable cascades to EnvironmentVariableRoutes.deleteByVariableId. variableExists and
 * getVariableById serve EnvironmentVariableRoutes when it checks or resolves variable ids.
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
import java.util.Optional;
import java.util.stream.Collectors;

import josf.model.environments.Variable;
import josf.model.environments.VariablesModel;
import josf.util.ObjectMapper;

import org.hashids.Hashids;

public class VariableModelRoutes {

    private static final String filename = "variables.json";
    /**
     * Uses the same length and alphabet as in EnvironmentVariableRoutes but a different salt, so
     * the two classes use differently salted encoders.
     */
    private static Hashids hashids = new Hashids("variables", 3, "acefghkopqrstxy123456789");
    private static EnvironmentController controller = new EnvironmentController();
    static {
        controller.setHashids(hashids);
        controller.setFilename(filename);
    }

    /**
     * Adds a variable from the JSON body and returns it with a new id and status 201. A name
     * already present, compared ignoring case ("Host" against "host"), gives 409 with an empty
     * object body. An IOException gives 500.
     */
    public static void create(RoutingContext ctx){
        String projectId = ctx.request().headers().get("project-id");
        controller.createStorageIfNotExists(projectId, filename, new VariablesModel());
        int statusCode = HttpResponseStatus.CREATED.code();
        JsonObject response = new JsonObject();
        try {
            // Transform the submitted json object to a variables-object
            Variable newVariable = ObjectMapper.getMapper().readValue(ctx.body().asString(), Variable.class);

            // Get the variables
            VariablesModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), VariablesModel.class);
            // Check if a variables with the same name already exists
            boolean isUnique = model.getVariables().stream().filter(env -> env.getName().equalsIgnoreCase(newVariable.getName())).collect(Collectors.toList()).size() == 0;
            if(!isUnique){
                statusCode = HttpResponseStatus.CONFLICT.code();
            } else{
                // Create an id for the variables and add it to the previous list
                newVariable.setId(hashids.encode(System.currentTimeMillis()));
                // The id is the Hashids encoding of the current time in milliseconds, at least
                // three characters long, and the variable is appended to the end of the list.
                model.getVariables().add(newVariable);

                // Rewrite the file
                BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(model));
                writer.close();

                // Generate the JSON to return
                response = new JsonObject(Json.encode(newVariable));
            }
        } catch (IOException ioEx){
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Returns the full variables model as JSON after creating storage when it is missing. An
     * IOException gives 500 with an empty object.
     */
    public static void read(RoutingContext ctx){
        String projectId = ctx.request().headers().get("project-id");
        controller.createStorageIfNotExists(projectId, filename, new VariablesModel());
        int statusCode = HttpResponseStatus.OK.code();
        JsonObject response = new JsonObject();
        try {
            VariablesModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), VariablesModel.class);
            response = new JsonObject(Json.encode(model));
        } catch (IOException ioEx){
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Replaces the variable whose id matches the body's id, ignoring case. An unknown id gives
     * 404, and a name already used by a different variable gives 409, both with an empty object
     * body. This name test uses exact equals, so "Host" and "host" count as different names here.
     */
    public static void update(RoutingContext ctx) {
        int statusCode = HttpResponseStatus.OK.code();
        JsonObject response = new JsonObject();
        String projectId = ctx.request().headers().get("project-id");
        try {
            // Transform the submitted json object to a variables-object
            Variable updatableVariable = ObjectMapper.getMapper().readValue(ctx.body().asString(), Variable.class);

            // Get the variables
            VariablesModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), VariablesModel.class);

            // Check if a variables with the id of the updatable variables exists
            Optional<Variable> oldVariable = model.getVariables().stream().filter(env -> env.getId().equalsIgnoreCase(updatableVariable.getId())).findAny();
            boolean exists = oldVariable.isPresent();

            if (!exists) {
                statusCode = HttpResponseStatus.NOT_FOUND.code();
            } else {
                // Check if another variable with the same name already exists
                boolean isUnique = model.getVariables().stream().filter(env -> !env.getId().equalsIgnoreCase(updatableVariable.getId()) && env.getName().equals(updatableVariable.getName())).collect(Collectors.toList()).size() == 0;
                // The test skips the variable's own id, so an update that keeps the current name
                // does not conflict with itself.
                if(!isUnique){
                    statusCode = HttpResponseStatus.CONFLICT.code();
                } else {
                    // Remove the old variables and add the new variables
                    int index = model.getVariables().indexOf(oldVariable.get());
                    // Removing and re-inserting at the same index keeps the list order: updating b
                    // in [a, b, c] gives [a, b', c].
                    model.getVariables().remove(index);
                    model.getVariables().add(index, updatableVariable);

                    // Rewrite the file
                    BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
                    writer.write(Json.encodePrettily(model));
                    writer.close();

                    // Generate the JSON to return
                    response = new JsonObject(Json.encode(updatableVariable));
                }
            }
        } catch (IOException ioEx) {
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Deletes the variable whose id equals the "id" path parameter, ignoring case. An unknown id
     * answers 204 and a removal answers 200, both without a body.
     */
    public static void delete(RoutingContext ctx) {
        int statusCode = HttpResponseStatus.OK.code();
        String projectId = ctx.request().headers().get("project-id");
        try {
            String deletableVariableId = ctx.pathParam("id");


            VariablesModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), VariablesModel.class);

            Optional<Variable> optionalEnvironment = model.getVariables().stream().filter(env -> env.getId().equalsIgnoreCase(deletableVariableId)).findAny();
            boolean exists = optionalEnvironment.isPresent();

            if (!exists) {
                statusCode = HttpResponseStatus.NO_CONTENT.code();
            } else {

                model.getVariables().remove(optionalEnvironment.get());

                // Rewrite the file
                BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(model));
                writer.close();

                // The cascade runs after variables.json has been rewritten, so an IOException here
                // gives 500 even though the variable is already gone. The cascade drops every
                // environment value that pointed at this variable.
                EnvironmentVariableRoutes.deleteByVariableId(projectId, deletableVariableId);
            }
        } catch (IOException ioEx) {
            statusCode = HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        }
        ctx.response().setStatusCode(statusCode).end();
    }

    /**
     * Reports whether the id, ignoring case, is among the project's variables. Any IOException,
     * such as a missing or unreadable file, counts as "does not exist" instead of propagating.
     */
    static boolean variableExists(String projectId, String variableId){
        try {
            VariablesModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), VariablesModel.class);

            Optional<Variable> optionalEnvironment = model.getVariables().stream().filter(env -> env.getId().equalsIgnoreCase(variableId)).findAny();
            return optionalEnvironment.isPresent();
        } catch (IOException filenotfound){
            return false;
        }
    }

    /**
     * Returns the variable with the given id, ignoring case. A read failure propagates as an
     * IOException, while an absent id throws IllegalArgumentException, so callers that catch only
     * IOException should check variableExists first.
     */
    static Variable getVariableById(String projectId, String variableId) throws IOException {
        VariablesModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), VariablesModel.class);
        Optional<Variable> optionalEnvironment = model.getVariables().stream().filter(env -> env.getId().equalsIgnoreCase(variableId)).findAny();
        if(optionalEnvironment.isPresent()){
            return optionalEnvironment.get();
        }
        throw new IllegalArgumentException(variableId + " does not exist");
    }
}
