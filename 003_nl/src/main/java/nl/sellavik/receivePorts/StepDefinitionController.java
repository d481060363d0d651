/*
 * Exposes HTTP handlers that store step definitions as pretty-printed JSON on disk, one folder per
 * definition named by its generated id and holding a step-definition.json, inside the working
 * directory of the project named by the "project-id" header. Most handlers read the request,
 * resolve paths through getProjectPath, which rejects anything that normalises to a location
 * outside the project base, do one file operation, and reply with JSON or an error body. Lookups
 * walk the project tree, skip the trash folder and any history folder, and match a definition by
 * the name of its parent folder. The configured controller and the Hashids encoder are shared
 * static state, set once in the static block before any handler runs.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.gherkin.StepDefinition;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;

import org.hashids.Hashids;

public class StepDefinitionController {
    private static Logger LOG = Logger.getLogger(StepDefinitionController.class.getName());
    /**
     * Supplies the definition file name and, through getWorkingDirectory(projectId, relative), the
     * project folders that every handler here resolves paths against.
     */
    private static JsonStorableObjectController controller = new JsonStorableObjectController();
    /**
     * Turns the current time in milliseconds into the short ids used as definition folder names;
     * built in the static block.
     */
    private static Hashids hashids;

    static {
        controller.setFileName("step-definition.json");
        controller.setObjectDirectory(Paths.get("gherkin", "step-definitions").toString());
        // The salt is the file name set two lines above, so this line must stay after setFileName.
        // Ids are at least 3 characters long and drawn only from the given alphabet, and changing
        // the salt or the alphabet changes the id produced for the same millisecond.
        hashids = new Hashids(controller.getFileName(), 3, "acefghkopqrstxy123456789");
    }

    /**
     * Expects a body with a "stepDefinition" object and a "directory" relative to the project, and
     * writes the definition to directory/<new id>/step-definition.json.
     */
    public static void create(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        JsonObject response;
        try {
            StepDefinition model = ObjectMapper.getMapper().readValue(request.getJsonObject("stepDefinition").toString(), StepDefinition.class);
            String directory = request.getString("directory");

            // The id is derived only from the current millisecond, and the same value becomes both
            // the folder name and the model's id field.
            String hashId = hashids.encode(System.currentTimeMillis());
            // Adding the id to the request means an error response built from the request below
            // also carries the id.
            request.put("id", hashId);

            // Throws IOException when the directory escapes the project base, which ends in the
            // 400 branch and creates nothing.
            Path path = getProjectPath(projectId, directory);
            path = path.resolve(hashId);
            Files.createDirectories(path);

            model.id = hashId;
            String rawStepDefinition = Json.encodePrettily(model);

            BufferedWriter writer = Files.newBufferedWriter(path.resolve(controller.getFileName()), StandardCharsets.UTF_8);
            writer.write(rawStepDefinition);
            writer.close();

            // The reply is parsed back from the exact text written to disk, so the client sees the
            // stored form, including the new id.
            response = new JsonObject(rawStepDefinition);
        } catch (IOException ex) {
            statusCode = 400;
            // Any IOException here, including the path check or a failed write, gives 400 with the
            // request echoed back.
            response = new ErrorResponse("", "Unable to write step definition", request).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Treats the whole body as the step definition and rewrites its stored file through
     * update(projectId, model), then echoes the parsed model back.
     */
    public static void update(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        StepDefinition model = null;
        try {
            model = ObjectMapper.getMapper().readValue(request.toString(), StepDefinition.class);
            update(projectId, model);
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(model));
        } catch (IOException ex) {
            String errorMessage = ex.getMessage();
            // An IOException from parsing or from any of the writes in update becomes 422, with
            // the exception passed into the error body.
            statusCode = 422;
            JsonObject response = new ErrorResponse("0", errorMessage, request, ex).getErrorResponse();
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(response));
        }
    }

    public static void read(RoutingContext routingContext) {
        int statusCode = 200;
        String objectId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");
        // The content-type header is set once before the try, so both the success reply and the
        // 404 reply carry it.
        HttpServerResponse response = routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8");
        try {
            StepDefinition model = read(projectId, objectId);
            if (model == null) {
                // A missing definition is turned into an exception so that the single catch below
                // handles both "not found" and read failures as 404.
                throw new IOException("Step definition not found: " + objectId);
            }
            response
                    .setStatusCode(statusCode)
                    .end(Json.encodePrettily(model));
        } catch (Exception e) {
            statusCode = 404;
            ErrorResponse error = new ErrorResponse("", e.getMessage());
            response
                    .setStatusCode(statusCode)
                    .end(Json.encode(error.getErrorResponse()));

        }
    }

    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        // Always answers 200: readAllModels turns walk failures into an empty list, so an
        // unreadable project yields [] rather than an error.
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModels(projectId)));
    }

    /**
     * Walks the whole project tree with no depth limit and loads every step-definition.json
     * outside trash and history folders. For example, <base>/login/abc/step-definition.json is
     * kept, while <base>/trash/abc/step-definition.json and
     * <base>/abc/history/x/step-definition.json are dropped.
     */
    public static List<StepDefinition> readAllModels(String projectId) {
        try {
            //START: filter trash directory
            Path basePath = controller.getWorkingDirectory(projectId, "");
            Path trashPath = basePath.resolve("trash");
            return Files.walk(basePath)
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(path -> !path.equals(basePath))
                    .filter(path -> path.endsWith(controller.getFileName()))
                    .parallel()
                    .map(path -> {
                        try {
                            // getModelFromDirectory also sets objectType to "StepDefinitionModel";
                            // a file that cannot be read becomes null and is removed by the
                            // nonNull filter, so one bad file does not fail the list.
                            return getModelFromDirectory(path);
                        } catch (IOException ex) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            // If the walk itself fails, for example because the base folder is missing, the caller
            // gets an empty list instead of an exception.
            return Collections.emptyList();
        }
    }

    /**
     * Uses the same filters as readAllModels and adds a match on the parent folder name, so the id
     * is found at any depth outside trash and history. It returns null when nothing matches or
     * reading fails, after logging. Unlike readAllModels, it does not set objectType.
     */
    public static StepDefinition read(String projectId, String stepDefinitionId) {
        try {
            //START: filter trash directory
            Path basePath = controller.getWorkingDirectory(projectId, "");
            Path trashPath = basePath.resolve("trash");
            Optional<Path> foundStepDefinition;
            // try-with-resources closes the directory stream that Files.walk keeps open.
            try (Stream<Path> walk = Files.walk(basePath)) {
                foundStepDefinition = walk
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(path -> !path.equals(basePath))
                    .filter(path -> path.endsWith(controller.getFileName()))
                    .filter(path -> path.getParent().getFileName().toString().equals(stepDefinitionId))
                    .parallel()
                    .findFirst();
            }

            // orElseThrow turns "no match" into an IOException, so it reaches the same
            // log-and-return-null path as a parse failure.
            return ObjectMapper.getMapper().readValue(foundStepDefinition.orElseThrow(IOException::new).toFile(), StepDefinition.class);
        } catch (IOException ex) {
            LOG.error(ex);
        }
        return null;
    }

    /**
     * Overwrites the stored file of the definition whose folder name equals model.id. A null or
     * empty text is rejected with IllegalArgumentException before any file is touched. This walk
     * applies no trash or history filter, so every step-definition.json inside a folder named by
     * the id is rewritten. When nothing matches, the method returns without writing anything.
     */
    public static void update(String projectId, StepDefinition model) throws IOException {
        if (model.text != null && !model.text.isEmpty()) {
            // The lambda can neither assign a local variable nor throw a checked exception, so
            // write failures are parked here and rethrown after all matches have been attempted.
            // With the parallel stream, the last failure stored is the one thrown.
            AtomicReference<IOException> exception = new AtomicReference<>();
            Files.walk(controller.getWorkingDirectory(projectId, ""))
                    .filter(file -> file.endsWith(controller.getFileName()))
                    .filter(file -> file.getParent().getFileName().toString().equals(model.id))
                    .parallel()
                    .forEach(file -> {
                        try {
                            BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
                            writer.write(Json.encodePrettily(model));
                            writer.close();
                        } catch (IOException ex) {
                            exception.set(ex);
                        }
                    });
            if (exception.get() != null) {
                throw exception.get();
            }
        } else {
            throw new IllegalArgumentException("Title field cannot be empty");
        }
    }

    /**
     * Replies with "listOfFiles", the flat list built by getAllModelPaths over the project base to
     * a depth of 1000, or 400 if the walk fails.
     */
    public static void getDirectoryStructure(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        try {
            List<String> listOfFiles = getAllModelPaths(controller.getWorkingDirectory(projectId, ""), 1000);
            response.put("listOfFiles", listOfFiles);
        } catch (IOException e) {
            statusCode = 400;
            response = new ErrorResponse("0", "Unable to read the gherkin directory ").getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Accepts either a definition folder or its file: for a folder, the file name is appended. A
     * missing file raises IOException so that callers can skip it. The objectType tag is set on
     * every model read here.
     */
    private static StepDefinition getModelFromDirectory(Path filePath) throws IOException {
        if (!filePath.endsWith("step-definition.json")) {
            filePath = filePath.resolve("step-definition.json");
        }
        if (!Files.exists(filePath)) {
            throw new IOException(String.format("File not %s found", filePath.toString()));
        }
        StepDefinition model = ObjectMapper.getMapper().readValue(Files.readAllBytes(filePath), StepDefinition.class);
        model.setObjectType("StepDefinitionModel");
        return model;
    }

    private static List<String> getAllModelPaths(Path basePath, int maxDepth) throws IOException {
        //START: filter trash directory
        Path trashPath = basePath.resolve("trash");
        if (!Files.exists(basePath)) {
            // Creating the base when it is absent lets a new project list as empty instead of
            // failing the walk.
            Files.createDirectories(basePath);
        }
        return Files.walk(basePath, maxDepth)
                .filter(path -> !path.startsWith(trashPath))
                .filter(path -> !path.toString().endsWith(File.separator + "history"))
                .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                .filter(path -> !path.equals(basePath))
                .parallel()
                .flatMap(path -> {
                    if (Files.isDirectory(path)) {
                        if (!Files.exists(path.resolve("step-definition.json"))) {
                            // The base prefix is removed by string replacement, so the entry keeps
                            // its leading separator, such as "/login".
                            String filePath = path.toString().replace(basePath.toString(), "");
                            return Stream.of(filePath);
                        } else {
                            return Stream.empty();
                        }
                    } else if (path.endsWith(controller.getFileName())) {
                        try {
                            StepDefinition found = getModelFromDirectory(path);
                            String title = found.keyword + " " + found.text;
                            String filePath = path.toString().replace(basePath.toString(), "")
                                    .replace(File.separator + found.id, "")
                                    .replace("step-definition.json", title) + "." + found.id + ".step-definition";
                            return Stream.of(filePath);
                        } catch (IOException e) {
                            // An unreadable definition is logged and left out, so the rest of the
                            // listing still succeeds.
                            LOG.error("Error reading step definition from path " + path, e);
                            return Stream.empty();
                        }

                    } else {
                        return Stream.empty();
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Resolves relativePath inside the project and rejects it unless its absolute, normalised form
     * still starts with the normalised project base. For example, "../other" normalises to a
     * sibling of the base and raises IOException. The path returned is the resolved form before
     * normalising.
     */
    private static Path getProjectPath(String projectId, String relativePath) throws IOException {
        Path base = controller.getWorkingDirectory(projectId, "").toAbsolutePath().normalize();
        Path path = controller.getWorkingDirectory(projectId, relativePath);
        if (!path.toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("Path is outside the project directory: " + relativePath);
        }
        return path;
    }

    /**
     * Loads every step-definition.json within maxDepth levels of path without setting objectType;
     * unreadable files are silently dropped. Callers pass depth 2, which reaches
     * folder/<id>/step-definition.json from the folder.
     */
    private static List<StepDefinition> getAllModelsInPath(Path path, int maxDepth) throws IOException {
        return Files.walk(path, maxDepth)
                .filter(file -> file.endsWith("step-definition.json"))
                .parallel()
                .map(file -> {
                    try {
                        return ObjectMapper.getMapper().readValue(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), StepDefinition.class);
                    } catch (IOException ex) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static void createDirectory(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        // "name" is the new folder's name; "directory" is its parent relative to the project, and
        // a missing value becomes "/".
        String name = request.getString("name");
        String directory = request.getString("directory");
        directory = directory != null ? directory : "/";
        try {
            Path path = getProjectPath(projectId, Paths.get(directory, name).toString());
            Files.createDirectories(path);
            // On success the reply echoes the directory (after the default is applied) and the
            // name.
            response.put("directory", directory);
            response.put("name", name);
        } catch (IOException ex) {
            String errorMessage = String.format("Unable to resolve path: '%s/%s'", directory, name);
            statusCode = 400;
            response = new ErrorResponse("0", errorMessage, request, ex).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Moves a folder or a single definition under targetPath. The last segment of originPath is
     * the item's title, and the move is refused with 400 when the target already holds a
     * definition whose text equals that title or a direct subfolder with that name.
     */
    public static void move(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String originPath = request.getString("originPath");
        String targetPath = request.getString("targetPath");
        String projectId = routingContext.request().headers().get("project-id");
        try {
            Path target = getProjectPath(projectId, targetPath);
            Path origin = getProjectPath(projectId, originPath);
            String oldTitle = Paths.get(originPath).getFileName().toString();

            //check for conflicts, either files or directories
            long countSameFiles = getAllModelsInPath(target, 2).stream().filter(stepDefinition -> stepDefinition.text.equals(oldTitle)).count();
            // Depth 1 checks only the immediate children of target, and the equals filter drops
            // target itself, which Files.walk always yields first.
            long countSameDirectories = Files.walk(target, 1)
                    .filter(dir -> !dir.equals(target))
                    .filter(dir -> dir.getFileName().toString().equals(oldTitle))
                    .count();
            if (countSameFiles + countSameDirectories != 0) {
                throw new IOException("An item or folder with that name already exists in that directory");
            }

            if (Files.isDirectory(origin)) {
                // A folder moves whole, keeping its name, under target; Files.move without options
                // fails if that name already exists there.
                Files.move(origin, target.resolve(origin.getFileName()));
            } else {
                Optional<StepDefinition> first = getAllModelsInPath(origin.getParent(), 2).stream().filter(stepDefinition -> (stepDefinition.keyword + " " + stepDefinition.text).equals(oldTitle)).findFirst();
                if (!first.isPresent()) {
                    throw new IOException("No such file available");
                }
                StepDefinition model = first.get();
                Path stepDefinitionPath = origin.getParent().resolve(model.id);
                Files.move(stepDefinitionPath, target.resolve(stepDefinitionPath.getFileName()));
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", ioEx.getMessage(), request, ioEx).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    public static void rename(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        // The "path" parameter names the definition's display location, and the body holds the
        // edited definition as JSON.
        String targetPath = routingContext.request().getParam("path");
        String rawStepDefinition = routingContext.body().asString();
        String projectId = routingContext.request().headers().get("project-id");
        try {
            if (Files.isDirectory(getProjectPath(projectId, targetPath))) {
                Files.move(getProjectPath(projectId, targetPath), getProjectPath(projectId, targetPath));
            } else {
                // For a non-folder path, the parsed definition is written over <parent of
                // path>/<its id>/step-definition.json, with the parent checked against the project
                // base; a definition whose folder does not exist makes newBufferedWriter throw,
                // giving 400.
                StepDefinition stepDefinition = ObjectMapper.getMapper().readValue(rawStepDefinition, StepDefinition.class);
                Path path = getProjectPath(projectId, Paths.get(targetPath).getParent().resolve(stepDefinition.id).toString());
                Path stepDefinitionFile = path.resolve(controller.getFileName());
                //overwrite the old file with the new step definition
                BufferedWriter writer = Files.newBufferedWriter(stepDefinitionFile, StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(stepDefinition));
                writer.close();
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to duplicate: " + targetPath, null, ioEx).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Renames a project folder from the "path" parameter to "newPath", with both checked against
     * the project base. A path that is not a folder is left alone and still answers 200.
     */
    public static void renameFolder(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String oldPath = routingContext.request().getParam("path");
        String newPath = routingContext.request().getParam("newPath");
        try {
            if (Files.isDirectory(getProjectPath(projectId, oldPath))) {
                // Files.move without REPLACE_EXISTING fails when newPath already exists, and that
                // failure becomes the 400 below.
                Files.move(getProjectPath(projectId, oldPath), getProjectPath(projectId, newPath));
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to rename folder: " + oldPath, null, ioEx).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    public static void duplicate(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String targetPath = routingContext.request().getParam("path");
        String rawStepDefinition = routingContext.body().asString();
        String projectId = routingContext.request().headers().get("project-id");
        try {
            if (!Files.isDirectory(getProjectPath(projectId, targetPath))) {
                StepDefinition stepDefinition = ObjectMapper.getMapper().readValue(rawStepDefinition, StepDefinition.class);

                //Set a new id for the step definition
                stepDefinition.id = hashids.encode(System.currentTimeMillis());
                //create the folder structure for the new step definition
                Path path = getProjectPath(projectId, Paths.get(targetPath).getParent().resolve(stepDefinition.id).toString());
                // The new id folder does not exist yet, so it must be created before the writer
                // can open a file inside it.
                Files.createDirectories(path);

                Path stepDefinitionFile = path.resolve(controller.getFileName());
                //write the new step definition
                BufferedWriter writer = Files.newBufferedWriter(stepDefinitionFile, StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(stepDefinition));
                writer.close();
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to duplicate: " + targetPath, null, ioEx).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Always replies 204 with no body; failures, including a rejected path, are only logged. When
     * the checked location holds a step-definition.json, the definition is moved to trash through
     * deleteModel. Otherwise the path is deleted outright.
     */
    public static void moveToTrash(RoutingContext routingContext) {
        int statusCode = 204;
        String id = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");
        try {
            Path toTrash = getProjectPath(projectId, id);
            if (Files.exists(toTrash.getParent().resolve(id).resolve(controller.getFileName()))) {
                deleteModel(projectId, id);
            } else {
                // deleteIfExists removes a file or an empty folder and does nothing for a missing
                // path; a non-empty folder makes it throw, which is only logged above.
                Files.deleteIfExists(toTrash);
            }
        } catch (IOException e) {
            LOG.error(e);
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end();
    }

    /**
     * This will attempt to find the step-definition and move its outer folder to the trash folder
     */
    public static void deleteModel(String projectId, String modelId) {
        try {
            //START: filter trash directory
            Path basePath = controller.getWorkingDirectory(projectId, "");
            Path trashPath = basePath.resolve("trash");
            //END: filter trash directory

            Path root = controller.getWorkingDirectory(projectId, "");
            Path trashDirectory = root.resolve("trash");
            // The trash folder must exist before the move below, because Files.move does not
            // create missing parent folders.
            if (!Files.exists(trashDirectory)) {
                Files.createDirectories(trashDirectory);
            }

            Files.walk(basePath)
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(path -> !path.equals(basePath))
                    .filter(path -> path.endsWith(controller.getFileName()))
                    .filter(path -> path.getParent().getFileName().toString().equals(modelId))
                    .parallel()
                    .forEach(path -> {
                        try {
                            // The whole id folder moves to trash/<id>. If trash already holds a
                            // folder with that id, the move fails and is only logged, leaving the
                            // definition in place.
                            Files.move(path.getParent(), trashDirectory.resolve(modelId));
                        } catch (IOException unableToRemove) {
                            LOG.error(unableToRemove);
                        }
                    });
        } catch (IOException unableToRead) {
            LOG.error(unableToRead);
        }
    }

}
