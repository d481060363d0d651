package nl.sellavik.receivePorts.environments;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.stream.Collectors;

import josf.model.environments.Environment;
import josf.model.environments.EnvironmentsModel;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.JosfSettingsRoutes;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;

import org.hashids.Hashids;

/**
 * The EnvironmentModelRoutes class provides route handlers for managing environment configurations in a web application.
 * It includes methods for creating, reading, updating, deleting, reordering, activating, and deactivating environments.
 */
public class EnvironmentModelRoutes {

    // Base set of routes and utilities for handling environment related operations.
    private final static String filename = "environments.json";
    /**
     * Environment IDs are Hashids encodings of the creation time: at least three characters, drawn
     * only from the given alphabet.
     */
    private static Hashids hashids = new Hashids("environments", 3, "acefghkopqrstxy123456789");
    private static EnvironmentController controller = new EnvironmentController();

    // Sets filename and hashids on static initialization
    static{
        // The shared controller needs both values before any route runs, because its read methods
        // use the filename set here.
        controller.setHashids(hashids);
        controller.setFilename(filename);
    }

    /**
     * Creates a new environment based on the information in the routing context.
     * It checks for name uniqueness before creation and updates the environments file accordingly.
     *
     * @param ctx The routing context containing the HTTP request details.
     */
    public static void create(RoutingContext ctx){
        String projectId = ctx.request().headers().get("project-id");

        // Creating the file first lets the first create in a new project succeed instead of
        // failing the read below.
        controller.createStorageIfNotExists(projectId, filename, new EnvironmentsModel());

        int statusCode = 201;
        JsonObject response = new JsonObject();
        try{
            Environment newEnvironment = ObjectMapper.getMapper().readValue(ctx.body().asString(), Environment.class);
            EnvironmentsModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentsModel.class);

            // Names are unique ignoring case here. Update compares them case-sensitively.
            boolean isUnique = model.getEnvironments().stream().filter(env -> env.getName().equalsIgnoreCase(newEnvironment.getName())).collect(Collectors.toList()).size() == 0;
            if(!isUnique){
                statusCode = 409;
            }else{
                // The ID encodes the current time in milliseconds, so two creates in the same
                // millisecond get the same ID.
                newEnvironment.setId(hashids.encode(System.currentTimeMillis()));
                model.getEnvironments().add(newEnvironment);

                BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(model));
                writer.close();
                response = new JsonObject(Json.encode(newEnvironment));
            }
        }catch(IOException ioEx){
            // Any read, parse or write failure answers 500 with an empty JSON object.
            statusCode = 500;
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Reads and returns the current environments configuration.
     * This method ensures that the environments file exists and then returns its contents.
     *
     * @param ctx The routing context containing the HTTP request details.
     */
    public static void read(RoutingContext ctx){
        String projectId = ctx.request().headers().get("project-id");
        controller.createStorageIfNotExists(projectId, filename, new EnvironmentsModel());

        int statusCode = 200;
        JsonObject response = new JsonObject();
        try{
            EnvironmentsModel model = controller.getEnvironments(projectId);
            response = new JsonObject(Json.encode(model));
        }catch(IOException ioEx){
            statusCode = 500;
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Updates an existing environment based on the information in the routing context.
     * The method checks for name uniqueness before updating.
     *
     * @param ctx The routing context containing the HTTP request details.
     */

    public static void update(RoutingContext ctx){
        int statusCode = 200;
        JsonObject response = new JsonObject();

        String projectId = ctx.request().headers().get("project-id");
        try {
            Environment updatableEnvironment = ObjectMapper.getMapper().readValue(ctx.body().asString(), Environment.class);
            // Update does not create the storage file, so in a new project this read fails and
            // answers 500.
            EnvironmentsModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentsModel.class);

            Optional<Environment> oldEnvironment = model.getEnvironments().stream().filter(env -> env.getId().equalsIgnoreCase(updatableEnvironment.getId())).findAny();
            boolean exists = oldEnvironment.isPresent();

            if (!exists) {
                statusCode = 404;
            } else {
                boolean isUnique = model.getEnvironments().stream().filter(env -> !env.getId().equalsIgnoreCase(updatableEnvironment.getId()) && env.getName().equals(updatableEnvironment.getName())).collect(Collectors.toList()).size() == 0;
                if(!isUnique){
                    statusCode = 409;
                }else{
                    // Replacing at the same index keeps the environment's place in the
                    // user-defined order.
                    int index = model.getEnvironments().indexOf(oldEnvironment.get());
                    model.getEnvironments().remove(index);
                    model.getEnvironments().add(index, updatableEnvironment);

                    BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
                    writer.write(Json.encodePrettily(model));
                    writer.close();
                    response = new JsonObject(Json.encode(updatableEnvironment));
                }
            }
        } catch (IOException ioEx) {
            statusCode = 500;
        }
        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Reorders the list of environments according to the provided order.
     * It reads the new order from the routing context and updates the environments file accordingly.
     *
     * @param ctx The routing context containing the HTTP request details.
     */
    public static void reorder(RoutingContext ctx){
        int statusCode = 200;
        JsonObject response = new JsonObject();

        String projectId = ctx.request().headers().get("project-id");
        try {
            // The body is a JSON array of environment IDs in the new order, matched
            // case-sensitively. Unknown IDs are skipped, and environments left out of the array
            // are removed from the file.
            String[] newOrder = ObjectMapper.getMapper().readValue(ctx.body().asString(), String[].class);

            EnvironmentsModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentsModel.class);

            EnvironmentsModel newModel = new EnvironmentsModel();

            for (String environmentId : newOrder) {
                Optional<Environment> first = model.getEnvironments().stream().filter(environment -> environment.getId().equals(environmentId)).findFirst();
                first.ifPresent(environment -> newModel.getEnvironments().add(environment));
            }

            controller.updateEnvironmentsOrder(projectId, filename, newModel);
        } catch (IOException e) {
            // An unparseable body or unreadable file answers 422, not 500.
            statusCode = 422;
        }

        ctx.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Deletes an environment based on the ID provided in the routing context.
     * It also deletes all associated environment variables and secrets.
     *
     * @param ctx The routing context containing the HTTP request details.
     */
    public static void delete(RoutingContext ctx){

        int statusCode = 200;

        String projectId = ctx.request().headers().get("project-id");

        try {

            String deletableEnvironmentId = ctx.pathParam("id");

            EnvironmentsModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentsModel.class);
            // An unknown ID answers 204 without changes, so a repeated delete gets the same 204.
            boolean exists = environmentExists(projectId, deletableEnvironmentId);


            if (!exists) {
                statusCode = 204;
            }else{
                Optional<Environment> optionalEnvironment = model.getEnvironments().stream().filter(env -> env.getId().equalsIgnoreCase(deletableEnvironmentId)).findAny();
                model.getEnvironments().remove(optionalEnvironment.get());

                // The environment leaves the file before its variables and secrets are deleted. If
                // either cascading delete throws IOException, the reply is 500 although the
                // environment is already gone.
                BufferedWriter writer = Files.newBufferedWriter(controller.getFilePath(projectId, filename), StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(model));
                writer.close();

                // Delete all environment variables and secrets belonging to this environment
                EnvironmentVariableRoutes.deleteByEnvironmentId(projectId, deletableEnvironmentId);
                SecretStorageRoutes.deleteByEnvironmentId(projectId, deletableEnvironmentId);
            }
        } catch (IOException ioEx) {
            statusCode = 500;
        }
        ctx.response().setStatusCode(statusCode).end();
    }

    /**
     * Activates an environment based on the routing context information.
     * This method delegates to JosfSettingsRoutes.updateActiveEnvironment to handle the actual activation.
     *
     * @param ctx The routing context containing the HTTP request details.
     */
    public static void activate(RoutingContext ctx) {
        // Activation and deactivation call the same handler, so any difference must come from the
        // request contents.
        JosfSettingsRoutes.updateActiveEnvironment(ctx);
    }

    /**
     * Checks if an environment with a given ID exists for a specific project.
     *
     * @param projectId     The unique identifier of the project.
     * @param environmentId The unique identifier of the environment.
     * @return Boolean indicating whether the environment exists.
     * @throws IOException If an I/O error occurs reading from the file.
     */
    public static boolean environmentExists(String projectId, String environmentId) throws IOException {
        // Reads the file anew on every call and matches IDs ignoring case. A missing file throws
        // IOException rather than returning false.
        EnvironmentsModel model = ObjectMapper.getMapper().readValue(Files.readAllBytes(controller.getFilePath(projectId, filename)), EnvironmentsModel.class);
        Optional<Environment> optionalEnvironment = model.getEnvironments().stream().filter(env -> env.getId().equalsIgnoreCase(environmentId)).findAny();

        return optionalEnvironment.isPresent();
    }
    /**
     * Deactivates currently active environment.
     * This method delegates to JosfSettingsRoutes.updateActiveEnvironment to handle the actual deactivation.
     *
     * @param ctx The routing context containing the HTTP request details.
     */
    public static void deactivate(RoutingContext ctx) {
        JosfSettingsRoutes.updateActiveEnvironment(ctx);
    }

}
