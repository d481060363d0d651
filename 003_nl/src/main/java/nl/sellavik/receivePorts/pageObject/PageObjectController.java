/*
 * Serves Vert.x HTTP routes that create, read, update, move, rename, duplicate and trash page
 * object models stored as JSON files per project. The routes also find references to a model's
 * page actions and page objects in test cases, step definitions and other page actions, and
 * rewrite those references. Each model lives in a directory named by its hash id, holding
 * page-object.json plus _actions_ and _objects_ folders with one file per action or object.
 * writeModel splits a model into these files, and getPageFromDirectory joins them back together.
 * Handlers take the project id from the project-id header and resolve paths through the shared
 * JsonStorableObjectController, checking request-derived paths with within before touching the
 * disk. The usage routes count references, and the resolve and delete routes take those usages
 * back to inline or drop the referencing steps, saving each changed owner through its own
 * controller.
 */
package nl.sellavik.receivePorts.pageObject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.StorableObjectModel;
import josf.model.base.TraditionalTestCase;
import josf.model.gherkin.StepDefinition;
import josf.model.pageObjects.AllowedOption;
import josf.model.pageObjects.ItemUsage;
import josf.model.pageObjects.PageAction;
import josf.model.pageObjects.PageActionVariable;
import josf.model.pageObjects.PageActionVariableReference;
import josf.model.pageObjects.PageObject;
import josf.model.pageObjects.PageObjectModel;
import josf.model.pageObjects.PageObjectReference;
import josf.model.pageObjects.exceptions.PageObjectNotFoundException;
import josf.model.testStep.TestStep;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.JsonStorableObjectController;
import nl.sellavik.receivePorts.StepDefinitionController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import org.hashids.Hashids;

/**
 * All members are static, so every handler shares the one controller and Hashids instance
 * configured in the static block below.
 */
public class PageObjectController {
    private static Logger LOG = Logger.getLogger(PageObjectController.class.getName());
    /**
     * Shared store helper whose file name and object directory are set once in the static block;
     * every project path in this class is resolved through it.
     */
    private static JsonStorableObjectController controller = new JsonStorableObjectController();
    /**
     * Generates model ids from the current epoch milliseconds; encoding is deterministic for a
     * given salt, length and alphabet.
     */
    private static Hashids hashids;

    static {
        // page-object.json is the marker file that readAllModels, read, update and the path
        // helpers look for; its name is also the Hashids salt below, so changing it changes every
        // id generated afterwards.
        controller.setFileName("page-object.json");
        controller.setObjectDirectory("page-objects");
        // Hashids takes a salt, a minimum hash length of 3 and a custom alphabet, so generated ids
        // are at least three characters long and use only characters from that alphabet.
        hashids = new Hashids(controller.getFileName(), 3, "acefghkopqrstxy123456789");
    }

    /**
     * Parses raw JSON into a PageObjectModel and migrates old-style variable options. When a
     * variable has allowedOptions but no describedOptions, each allowed value is wrapped in an
     * AllowedOption and moved across, and allowedOptions is emptied. A variable that already has
     * described options keeps both lists unchanged. Parse failures propagate as Jackson
     * exceptions, which are IOExceptions, so callers handle them together with file errors.
     */
    private static PageObjectModel getModel(String raw) throws JsonProcessingException, JsonMappingException {
        PageObjectModel model = ObjectMapper.getMapper().readValue(raw, PageObjectModel.class);

        // convert allowed options to described options
        if(model.getActionList()!=null) {
            // Actions with a null variable list are skipped, and the check above skips models that
            // have no action list at all.
            model.getActionList().forEach(action -> {
                if(action.getVariableList()!=null)
                    action.getVariableList().forEach(vars -> {
                        // Example: allowedOptions ["a","b"] with an empty describedOptions becomes
                        // two AllowedOption entries and an empty allowedOptions list.
                        // getDescribedOptions must be non-null here, because its size is read
                        // without a null check.
                        if (vars.getAllowedOptions() != null
                                && vars.getAllowedOptions().size() > 0
                                && vars.getDescribedOptions().size() == 0) {
                            //noinspection unchecked
                            vars.getAllowedOptions().stream().forEach(v -> vars.getDescribedOptions().add(new AllowedOption(v)));
                            // After emptying, the saved model carries the option values only in
                            // describedOptions.
                            vars.setAllowedOptions(new ArrayList<>());
                        }
                    });
            });
        }

        return model;
    }

    /**
     * Creates an empty model in a new directory named by a fresh hash id under the requested
     * directory, writes it through writeModel and returns it as JSON. The title comes from the
     * name field. The id is also put on the request, so an error response echoes it. Any
     * IOException, including a directory that leads outside the project, gives status 400.
     */
    public static void create(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String name = request.getString("name");
        String directory = request.getString("directory");
        // The encoded millisecond timestamp names both the model's directory and its id; read and
        // update later find the model by matching its parent directory name against this id.
        String hashId = hashids.encode(System.currentTimeMillis());
        request.put("id", hashId);

        // Layout is <project>/<directory>/<id>/page-object.json; for example, directory login
        // gives login/<id>/page-object.json.
        Path path = controller.getWorkingDirectory(projectId, directory).resolve(hashId).resolve(controller.getFileName());
        try {
            // Rejects a directory such as ../other that normalizes to a place outside the project
            // root, before any directory is created.
            within(controller.getWorkingDirectory(projectId, ""), path);
            Files.createDirectories(path.getParent());
            PageObjectModel model = new PageObjectModel();
            model.setTitle(name);
            model.setId(hashId);
            // All four lists start empty instead of null, so writeModel can iterate them and
            // readers of a new model never see null lists.
            model.setActionList(new ArrayList<>());
            model.setPageActionOrder(new ArrayList<>());
            model.setObjectList(new ArrayList<>());
            model.setPageObjectOrder(new ArrayList<>());

            // writeModel also creates the _actions_ and _objects_ folders next to the file, so a
            // freshly created model already has the full on-disk layout.
            writeModel(path, model);
            response = new JsonObject(Json.encode(model));

        } catch (IOException noNewDirs) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to write testcase", request).getErrorResponse();
        }

        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Keeps a path inside base. Both paths are made absolute and normalized, so a path like
     * a/../../b is collapsed before the prefix test. Path.startsWith compares whole name elements,
     * so /data/proj2 is not treated as inside /data/proj. The original, unnormalized path is
     * returned so callers can use the check inline.
     */
    private static Path within(Path base, Path path) throws IOException {
        Path normalizedBase = base.toAbsolutePath().normalize();
        if (!path.toAbsolutePath().normalize().startsWith(normalizedBase))
            throw new IOException("Path is not inside the expected directory");
        return path;
    }

    /**
     * Resolves relativePath against the project working directory and throws IOException unless
     * the result stays within that directory. Handlers use it for paths taken from the request.
     */
    private static Path projectPath(String projectId, String relativePath) throws IOException {
        return within(controller.getWorkingDirectory(projectId, ""), controller.getWorkingDirectory(projectId, relativePath));
    }

    /**
     * Persists a model in split form. Files for actions and objects no longer in the model are
     * deleted, each current action and object is written to its own file, and page-object.json
     * receives the rest. pagePath is the page-object.json path, and its parent is the model
     * directory. Per-item delete and write errors are only logged, while directory creation and
     * the final write throw.
     */
    private static void writeModel(Path pagePath, PageObjectModel page) throws IOException {
        final Path parentPath = pagePath.getParent();
        // Both folders are created before they are listed, so listFiles below returns an array
        // rather than null for a new model.
        Files.createDirectories(parentPath.resolve("_actions_"));
        Files.createDirectories(parentPath.resolve("_objects_"));

        // Stale-file sweep: an action file whose id matches no action in the list is removed. For
        // example, action-42.json is deleted when no action has id 42. This step needs a non-null
        // action list.
        Stream.of(parentPath.resolve("_actions_").toFile().listFiles())
                .filter(file -> !file.isDirectory())
                .forEach(actionPath -> {
                    // Recovers the id by stripping the action- prefix and the .json suffix, which
                    // reverses the file name format used when writing below.
                    String id = actionPath.getName().replace("action-", "").replace(".json", "");
                    Optional<PageAction> deletedAction = page.getActionList().parallelStream().filter(action -> action.getId().equals(id)).findAny();
                    if (!deletedAction.isPresent())
                        try {
                            // A failed delete is logged and the sweep moves on to the next file.
                            Files.deleteIfExists(actionPath.toPath());
                        } catch (IOException e) {
                            LOG.error(e);
                        }
                });

        // Same sweep for the _objects_ folder, keyed on the object- prefix and the object list.
        Stream.of(parentPath.resolve("_objects_").toFile().listFiles())
                .filter(file -> !file.isDirectory())
                .forEach(objectPath -> {
                    String id = objectPath.getName().replace("object-", "").replace(".json", "");
                    Optional<PageObject> deletedObject = page.getObjectList().parallelStream().filter(action -> action.getId().equals(id)).findAny();
                    if (!deletedObject.isPresent())
                        try {
                            Files.deleteIfExists(objectPath.toPath());
                        } catch (IOException e) {
                            LOG.error(e);
                        }
                });

        // Write each page action separately
        page.getActionList().parallelStream().forEach(action -> {
            try {
                // The id becomes part of the file name, so within keeps an id containing
                // separators or .. from writing outside _actions_; such an action is logged and
                // skipped.
                Path actionPath = within(parentPath.resolve("_actions_"), parentPath.resolve(String.format("_actions_/action-%s.json", action.getId())));
                // Each file holds the Jackson serialization of one action, which
                // getPageFromDirectory reads back with the same mapper.
                Files.write(actionPath, ObjectMapper.getMapper().writeValueAsBytes(action));
            } catch (IOException e) {
                LOG.error(e);
            }
        });

        // Writes run in parallel and each targets the file named by its own object id.
        page.getObjectList().parallelStream().forEach(object -> {
            try {
                // Same containment check as for actions, against the _objects_ folder.
                Path actionPath = within(parentPath.resolve("_objects_"), parentPath.resolve(String.format("_objects_/object-%s.json", object.getId())));
                Files.write(actionPath, ObjectMapper.getMapper().writeValueAsBytes(object));
            } catch (IOException e) {
                LOG.error(e);
            }
        });

        // The lists are cleared on a copy, so the caller's model keeps them. Actions and objects
        // live only in the per-item files written above, so page-object.json is written without
        // them. This step must stay after those writes.
        PageObjectModel stored = ObjectMapper.getMapper().readValue(ObjectMapper.getMapper().writeValueAsBytes(page), PageObjectModel.class);
        stored.setActionList(new ArrayList<>());
        stored.setObjectList(new ArrayList<>());

        //writes the page object
        BufferedWriter writer = Files.newBufferedWriter(parentPath.resolve(controller.getFileName()), StandardCharsets.UTF_8);
        writer.write(Json.encodePrettily(stored));
        writer.close();
    }

    /**
     * Parses the body through getModel, rejects titles containing a slash, question mark, angle
     * bracket, backslash, colon, asterisk, pipe or double quote, then saves through
     * update(projectId, model) and echoes the model with status 200. IOExceptions from the title
     * check, a missing model or a duplicate title in the folder become 422 with their message.
     */
    public static void update(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        PageObjectModel model = null;
        try {
            model = getModel(request.toString());
            // Titles appear as path segments in getAllModelPaths output and are matched against
            // the last segment of request paths, so path characters are refused; for example,
            // Login/Home fails.
            if (model.getTitle().matches(".*[\\/?<>\\\\:\\*|\"].*"))
                throw new IOException("The title cannot contain one of these characters; /,?,<,>,\\,:,*,|,\"");
            update(projectId, model);
            routingContext.response().setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(model));
        } catch (IOException ioEx) {
            String errorMessage = ioEx.getMessage();

            statusCode = 422;
            JsonObject response = new ErrorResponse("0", errorMessage, request, ioEx).getErrorResponse();
            routingContext.response().setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(response));
        }
    }

    /**
     * Looks up one model by the id path parameter among all fully loaded models of the project.
     * Any failure, including no match (get on an empty Optional throws), answers 404 with the
     * exception message.
     */
    public static void read(RoutingContext routingContext) {
        int statusCode = 200;
        String objectId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");

        HttpServerResponse response = routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8");
        try {
            // This lookup matches the id stored inside each file, while read(projectId, id)
            // matches the directory name.
            PageObjectModel model = readAllModels(projectId).parallelStream()
                    .filter(p -> p.getId().equals(objectId))
                    .findFirst()
                    .get();

            response.setStatusCode(statusCode).end(Json.encodePrettily(model));
        } catch (Exception e) {
            statusCode = 404;
            ErrorResponse error = new ErrorResponse("", e.getMessage());
            response.setStatusCode(statusCode).end(Json.encode(error.getErrorResponse()));
        }
    }

    /**
     * Finds a page-object.json whose parent directory name equals the id anywhere under the
     * project and loads it fully with getPageFromDirectory. Unlike readAllModels, this walk
     * applies no trash or history filter. Returns null after logging when nothing matches or the
     * walk fails.
     */
    public static PageObjectModel read(String projectId, String pageObjectModelId) {
        // try-with-resources closes the directory stream that Files.walk keeps open.
        try (Stream<Path> walk = Files.walk(controller.getWorkingDirectory(projectId, ""))) {
            Optional<Path> foundFile = walk
                    .filter(file -> file.endsWith("page-object.json"))
                    .filter(file -> file.getParent().getFileName().toString().equals(pageObjectModelId))
                    .parallel()
                    .findFirst();
            if(foundFile.isPresent())
                return getPageFromDirectory(foundFile.get());

            LOG.error("Error page object model not found");
            return null;
        } catch (IOException e) {
            LOG.error("Error walking page object model path.", e);
            return null;
        }
    }

    /**
     * Returns every model of the project as a pretty JSON array. Read errors yield an empty array
     * with status 200, because readAllModels logs them and returns an empty list.
     */
    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");

        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModels(projectId)));
    }

    /**
     * Walks the whole project tree and fully loads every page-object.json outside trash, history
     * and the per-model item folders. A model that fails to load is dropped. A failure of the walk
     * itself is logged and yields an empty list.
     */
    public static List<PageObjectModel> readAllModels(String projectId) {
        final Path basePath = controller.getWorkingDirectory(projectId, "");
        final Path trashPath = basePath.resolve("trash");

        try {
            return Files.walk(basePath)
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(path -> !path.toString().endsWith(File.separator + "_actions_"))
                    .filter(path -> !path.toString().endsWith(File.separator + "_objects_"))
                    .filter(path -> !path.equals(basePath))
                    .filter(path -> path.endsWith(controller.getFileName()))
                    .parallel()
                    .flatMap(path -> {
                        try {
                            PageObjectModel pom = getPageFromDirectory(path);
                            return Stream.of(pom);
                        } catch (IOException ignore) {
                            return Stream.empty();
                        }
                    })
                    .collect(Collectors.toList());
        } catch (IOException readError) {
            LOG.error(readError);
            return Collections.emptyList();
        }
    }


    /**
     * Lists every model as a lightweight StorableObjectModel of type page that carries only id,
     * title and description. A serialization failure sets 422 and still ends the response with the
     * buffer, which is then empty.
     */
    public static void readStorableObjectPages(RoutingContext routingContext) {
        int statusCode = 200;

        String projectId = routingContext.request().headers().get("project-id");

        // The stream is lazy; the mapping runs inside collect during serialization below.
        Stream<StorableObjectModel> pages = readAllModels(projectId).parallelStream().map(page -> {
            StorableObjectModel model = new StorableObjectModel();
            model.setId(page.getId());
            model.setDescription(page.getDescription());
            model.setTitle(page.getTitle());
            model.setObjectType("page");
            return model;
        });

        Buffer response = Buffer.buffer();
        try {
            response.appendString(ObjectMapper.getMapper().writeValueAsString(pages.collect(Collectors.toList())));
        } catch (JsonProcessingException e) {
            statusCode = 422;
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Same listing for the actions of one model, selected by the pageId path parameter, with type
     * page-action. With no matching model, get throws before any response is written.
     */
    public static void readStorableObjectPageActions(RoutingContext routingContext) {
        int statusCode = 200;

        String projectId = routingContext.request().headers().get("project-id");
        String pageId = routingContext.request().getParam("pageId");

        PageObjectModel pom = readAllModels(projectId).parallelStream()
                .filter(p -> p.getId().equals(pageId))
                .findFirst().get();

        // The actions come from the _actions_ folder, as merged in by getPageFromDirectory.
        Stream<StorableObjectModel> actions = pom.getActionList().parallelStream().map(action -> {
            StorableObjectModel model = new StorableObjectModel();
            model.setId(action.getId());
            model.setDescription(action.getDescription());
            model.setTitle(action.getTitle());
            model.setObjectType("page-action");
            return model;
        });

        Buffer response = Buffer.buffer();
        try {
            response.appendString(ObjectMapper.getMapper().writeValueAsString(actions.collect(Collectors.toList())));
        } catch (JsonProcessingException e) {
            statusCode = 422;
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Moves the stored object with the id path parameter to trash through the shared controller.
     * Success answers with an empty JSON object, and an IOException answers 400 with its message.
     */
    public static void delete(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");

        try {
            controller.moveJsonStorableObjectToTrash(projectId, routingContext.request().getParam("id"));
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("0", ioEx.getMessage()).getErrorResponse();
        }
        routingContext.response().putHeader("content-type", "application/json; charset=utf-8")
                .setStatusCode(statusCode)
                .end(Json.encodePrettily(response));
    }

    /**
     * Saves a model over every page-object.json whose parent directory name equals the model id. A
     * null or empty title throws IllegalArgumentException, and no match throws
     * FileNotFoundException. When the title changed, sibling models in the same folder are
     * checked, and an existing one with the new title stops that file's write. Errors from the
     * parallel writes are collected and rethrown after all of them finish.
     */
    public static void update(String projectId, PageObjectModel model) throws IOException {
        if (model.getTitle() == null || model.getTitle().isEmpty())
            throw new IllegalArgumentException("Title field cannot be empty");
        // Lambdas cannot throw checked exceptions, so failures are stored here and rethrown after
        // the loop; when several fail, only the last one stored survives.
        AtomicReference<IOException> exception = new AtomicReference<>();
        // Every match is rewritten, so directories with the same id in several folders all receive
        // the model.
        List<Path> matchingFiles = Files.walk(controller.getWorkingDirectory(projectId, ""))
                .filter(file -> file.endsWith("page-object.json"))
                .filter(file -> file.getParent().getFileName().toString().equals(model.getId()))
                .collect(Collectors.toList());

        if (matchingFiles.isEmpty()) {
            throw new FileNotFoundException("No matching page-object files found for model ID: " + model.getId());
        }

        matchingFiles.parallelStream().forEach(file -> {
            try {
                // The stored title is read from disk to tell a rename apart from a plain save.
                byte[] rawFile = Files.readAllBytes(file);
                String found = new String(rawFile, StandardCharsets.UTF_8);
                PageObjectModel pom = getModel(found);

                // Page object must exist only once in a directory
                if (!pom.getTitle().equals(model.getTitle())) {
                    // Starting at the grandparent, the folder that holds model directories, a
                    // depth of 2 reaches folder/<id>/page-object.json for every sibling. For
                    // example, renaming to Home fails if another model in that folder is titled
                    // Home.
                    List<PageObjectModel> pomsAtSameDepth = getAllModelsInPath(file.getParent().getParent(), 2);
                    if (pomsAtSameDepth.stream().filter(page -> page.getTitle().equals(model.getTitle())).count() > 0L)
                        throw new IOException("Page Object with that name already present in this folder");
                }
                // writeModel receives the file path and uses its parent as the model directory.
                writeModel(file, model);
            } catch (IOException ex) {
                exception.set(ex);
            }
        });
        if(exception.get()!=null)
            throw exception.get();
    }

    /**
     * Finds the PageObject a reference points to: first the model by page id, then the object by
     * object id inside the fully loaded model. Any failure, including either lookup finding
     * nothing, is reported as PageObjectNotFoundException carrying the reference as JSON.
     */
    public static PageObject getTestObject(String projectId, PageObjectReference reference) throws PageObjectNotFoundException {
        try {
            List<PageObjectModel> modelList = readAllModels(projectId);
            PageObjectModel page = modelList.parallelStream().filter(model -> model.getId().equals(reference.getPageId()))
                    .findFirst().get();
            return page.getObjectList().parallelStream().filter(object -> object.getId().equals(reference.getObjectId()))
                    .findFirst().get();

        } catch (Exception any) {
            throw new PageObjectNotFoundException("Page object not found: " + Json.encodePrettily(reference));
        }
    }

    /**
     * The itemType string pageActions selects the page action counter in collectPageItemUsage.
     */
    public static void collectPageActionUsage(RoutingContext routingContext) {
        collectPageItemUsage(routingContext, "pageActions");
    }

    /**
     * The itemType string pageObjects selects the page object counter in collectPageItemUsage.
     */
    public static void collectPageObjectUsage(RoutingContext routingContext) {
        collectPageItemUsage(routingContext, "pageObjects");
    }

    /**
     * Removes references to deleted variables of one page action, given by the actionId path
     * parameter, from steps in page actions, test cases and step definitions, saving each owner
     * that changed. The body is a JSON array of variable ids. statusCode is never changed, so the
     * reply is 200 with no body even when parsing or saving fails; those errors are only logged.
     */
    public static void removeVariableInReferredObjects(RoutingContext routingContext) {
        int statusCode = 200;

        String projectId = routingContext.request().headers().get("project-id");
        String actionId = routingContext.request().getParam("actionId");

        try {
            // Jackson reads the body into a String array; a parse failure lands in the catch at
            // the end.
            String[] removedVariables = ObjectMapper.getMapper().readValue(routingContext.body().asJsonArray().toString(), String[].class);

            Arrays.asList(removedVariables).forEach(pageActionVariableId -> {
                // All models are reloaded for each variable id, so each pass works on what the
                // previous pass saved.
                List<PageObjectModel> pageObjectModels = readAllModels(projectId);
                List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
                List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);

                pageObjectModels.forEach(pageObjectModel -> {
                    // One flag is shared by all actions of this model, so the model is written at
                    // most once; AtomicBoolean lets the lambdas set it.
                    AtomicBoolean modelChanged = new AtomicBoolean(false);
                    pageObjectModel.getActionList().forEach(pageAction -> {
                        pageAction.getSteps().stream()
                                .filter(step -> step.pageActionReference != null)
                                .filter(step -> actionId.equals(step.pageActionReference.getPageActionId()))
                                .forEach(step -> {
                                    // Matches are gathered first and removed after the loop,
                                    // because removing from a list while forEach walks it can
                                    // throw ConcurrentModificationException.
                                    List<PageActionVariableReference> removeThese = new ArrayList<>();
                                    step.pageActionReference.getVariables().forEach(variable -> {
                                        if (variable.getId().equals(pageActionVariableId)) {
                                            removeThese.add(variable);
                                            modelChanged.set(true);
                                        }
                                    });
                                    // removeAll drops every element equal to one of the collected
                                    // variables.
                                    step.pageActionReference.getVariables().removeAll(removeThese);
                                });
                    });
                    // The model is saved once, after all its actions have been updated.
                    if (modelChanged.get()) {
                        try {
                            update(projectId, pageObjectModel);
                        } catch (IOException e) {
                            LOG.error("Error updating page object model during variable removing.", e);
                        }
                    }
                });

                // Test cases use the same gather-then-remove pass over their steps array and are
                // saved through TraditionalTestCaseRoutes.update.
                testCases.forEach(testCase -> {
                    AtomicBoolean modelChanged = new AtomicBoolean(false);
                    Arrays.stream(testCase.steps)
                            .filter(step -> step.pageActionReference != null)
                            .filter(step -> actionId.equals(step.pageActionReference.getPageActionId()))
                            .forEach(step -> {
                                List<PageActionVariableReference> removeThese = new ArrayList<>();
                                step.pageActionReference.getVariables().forEach(variable -> {
                                    if (variable.getId().equals(pageActionVariableId)) {
                                        removeThese.add(variable);
                                        modelChanged.set(true);
                                    }
                                });
                                step.pageActionReference.getVariables().removeAll(removeThese);
                            });
                    if (modelChanged.get()) {
                        try {
                            TraditionalTestCaseRoutes.update(testCase, projectId);
                        } catch (IOException e) {
                            LOG.error("Error updating test case model during variable removing.", e);
                        }
                    }
                });

                // Step definitions keep their steps in gluecode.teststeps, so gluecode must be
                // non-null here.
                stepDefinitions.forEach(stepDefinition -> {
                    AtomicBoolean modelChanged = new AtomicBoolean(false);
                    Arrays.stream(stepDefinition.gluecode.teststeps)
                            .filter(step -> step.pageActionReference != null)
                            .filter(step -> actionId.equals(step.pageActionReference.getPageActionId()))
                            .forEach(step -> {
                                List<PageActionVariableReference> removeThese = new ArrayList<>();
                                step.pageActionReference.getVariables().forEach(variable -> {
                                    if (variable.getId().equals(pageActionVariableId)) {
                                        removeThese.add(variable);
                                        modelChanged.set(true);
                                    }
                                });
                                step.pageActionReference.getVariables().removeAll(removeThese);
                            });
                    if (modelChanged.get()) {
                        try {
                            StepDefinitionController.update(projectId, stepDefinition);
                        } catch (IOException e) {
                            LOG.error("Error updating step definition model during variable removing.", e);
                        }
                    }
                });

            });
        } catch (IOException e) {
            LOG.error("Error reading page action variable array.", e);
        }
        routingContext.response().setStatusCode(statusCode).end();
    }

    /**
     * Inlines a page action into the steps that reference it, for a batch of requests. Each
     * element holds usages (a list of ItemUsage, as returned by the usage routes) and item (the
     * page action itself). Owners are preselected by matching usage ids, then each usage rewrites
     * all selected owners of its type, and owners that changed are saved. A request that fails to
     * parse sets 422 for the whole response, but later requests still run.
     */
    public static void resolvePageActions(RoutingContext routingContext) {
        // AtomicInteger, because the status is changed inside the forEach lambda.
        AtomicInteger statusCode = new AtomicInteger(200);

        String projectId = routingContext.request().headers().get("project-id");

        JsonArray requests = routingContext.body().asJsonArray();

        // Requests can be batched
        requests.forEach(raw -> {
            // Each element is re-parsed from its string form into a JsonObject.
            JsonObject request = new JsonObject(raw.toString());
            try {
                List<ItemUsage> usageList = Arrays.asList(ObjectMapper.getMapper().readValue(
                        request.getJsonArray("usages").toString(), ItemUsage[].class));
                PageAction referencedPageAction = ObjectMapper.getMapper().readValue(request.getJsonObject("item").toString(), PageAction.class);

                // Owners are selected by id alone, so any usage whose id equals a test case id
                // selects that test case, whatever the usage type.
                List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId).stream()
                        .filter(testCase -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(testCase.id)))
                        .collect(Collectors.toList());

                List<PageObjectModel> collectStorableObjects = readAllModels(projectId);
                List<PageObjectModel> pageObjectModels = collectStorableObjects.stream()
                        .filter(pageObjectModel -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(pageObjectModel.getId())))
                        .collect(Collectors.toList());

                List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId).stream()
                        .filter(stepDefinition -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(stepDefinition.id)))
                        .collect(Collectors.toList());

                // The switch runs once per usage entry rather than once per type, so owners of one
                // type may be visited repeatedly; a visit that finds no matching step saves
                // nothing.
                usageList.forEach(itemUsage -> {
                    // Types other than the three strings below are ignored.
                    switch (itemUsage.getType()) {
                        case "test case":
                            testCases.forEach(testCase -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                // The stream walks the original array while each match replaces
                                // testCase.steps with a new array; resolvePageActionReference
                                // finds refStep in its fresh copy with indexOf, which uses equals.
                                Arrays.stream(testCase.steps)
                                        .filter(step -> step.pageActionReference != null && step.pageActionReference.getPageActionId().equals(referencedPageAction.getId()))
                                        .forEach(refStep -> testCase.steps = resolvePageActionReference(referencedPageAction, modelChanged, new ArrayList<>(Arrays.asList(testCase.steps)), refStep).toArray(new TestStep[0]));

                                if (modelChanged.get()) {
                                    try {
                                        TraditionalTestCaseRoutes.update(testCase, projectId);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                        case "step definition":
                            stepDefinitions.forEach(stepDefinition -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                // Same inlining for step definitions, applied to
                                // gluecode.teststeps.
                                Arrays.stream(stepDefinition.gluecode.teststeps)
                                        .filter(step -> step.pageActionReference != null && step.pageActionReference.getPageActionId().equals(referencedPageAction.getId()))
                                        .forEach(refStep -> stepDefinition.gluecode.teststeps = resolvePageActionReference(referencedPageAction, modelChanged, new ArrayList<>(Arrays.asList(stepDefinition.gluecode.teststeps)), refStep).toArray(new TestStep[0]));

                                if (modelChanged.get()) {
                                    try {
                                        StepDefinitionController.update(projectId, stepDefinition);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                        case "page action":
                            pageObjectModels.forEach(pageObjectModel -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                // Page action steps are a list, so a copy is passed and the
                                // returned list is set back on the action.
                                pageObjectModel.getActionList().forEach(pageAction -> pageAction.getSteps().stream()
                                        .filter(step -> step.pageActionReference != null && step.pageActionReference.getPageActionId().equals(referencedPageAction.getId()))
                                        .forEach(refStep -> pageAction.setSteps(resolvePageActionReference(referencedPageAction, modelChanged, new ArrayList<>(pageAction.getSteps()), refStep)))
                                );
                                if (modelChanged.get()) {
                                    try {
                                        // Saving goes through update(projectId, model), which also
                                        // checks the title and rewrites the item files.
                                        update(projectId, pageObjectModel);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                    }
                });
            } catch (IOException e) {
                // The error of this request is not logged; only the status records it.
                statusCode.set(422);
            }
        });

        routingContext.response().setStatusCode(statusCode.get()).end();
    }

    /**
     * Same batch flow as resolvePageActions, but for page objects: every step whose web action
     * points at the referenced object gets the object's first test object placed inline through
     * resolvePageObjectReference.
     */
    public static void resolvePageObjects(RoutingContext routingContext) {
        AtomicInteger statusCode = new AtomicInteger(200);

        String projectId = routingContext.request().headers().get("project-id");

        JsonArray requests = routingContext.body().asJsonArray();

        // Requests can be batched
        requests.forEach(raw -> {
            JsonObject request = new JsonObject(raw.toString());
            try {
                List<ItemUsage> usageList = Arrays.asList(ObjectMapper.getMapper().readValue(
                        request.getJsonArray("usages").toString(), ItemUsage[].class));
                PageObject referencedPageObject = ObjectMapper.getMapper().readValue(request.getJsonObject("item").toString(), PageObject.class);

                List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId).stream()
                        .filter(testCase -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(testCase.id)))
                        .collect(Collectors.toList());

                List<PageObjectModel> collectStorableObjects = readAllModels(projectId);
                List<PageObjectModel> pageObjectModels = collectStorableObjects.stream()
                        .filter(pageObjectModel -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(pageObjectModel.getId())))
                        .collect(Collectors.toList());

                List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId).stream()
                        .filter(stepDefinition -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(stepDefinition.id)))
                        .collect(Collectors.toList());

                usageList.forEach(pageActionUsage -> {
                    switch (pageActionUsage.getType()) {
                        case "test case":
                            testCases.forEach(testCase -> {

                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                // Steps without a web action, object or page object reference are
                                // filtered out before the id comparison, which would otherwise
                                // dereference null.
                                Arrays.stream(testCase.steps)
                                        .filter(step -> step.webAction != null && step.webAction.object != null && step.webAction.object.pageObjectReference != null)
                                        .filter(step -> step.webAction.object.pageObjectReference.getObjectId().equals(referencedPageObject.getId()))
                                        .forEach(refStep -> testCase.steps = resolvePageObjectReference(referencedPageObject, modelChanged, new ArrayList<>(Arrays.asList(testCase.steps)), refStep).toArray(new TestStep[0]));

                                if (modelChanged.get()) {
                                    try {
                                        TraditionalTestCaseRoutes.update(testCase, projectId);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                        case "step definition":
                            stepDefinitions.forEach(stepDefinition -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                Arrays.stream(stepDefinition.gluecode.teststeps)
                                        .filter(step -> step.webAction != null && step.webAction.object != null && step.webAction.object.pageObjectReference != null)
                                        .filter(step -> step.webAction.object.pageObjectReference.getObjectId().equals(referencedPageObject.getId()))
                                        .forEach(refStep -> stepDefinition.gluecode.teststeps = resolvePageObjectReference(referencedPageObject, modelChanged, new ArrayList<>(Arrays.asList(stepDefinition.gluecode.teststeps)), refStep).toArray(new TestStep[0]));

                                if (modelChanged.get()) {
                                    try {
                                        StepDefinitionController.update(projectId, stepDefinition);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                        case "page action":
                            pageObjectModels.forEach(pageObjectModel -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                // Inside page actions the web action object is replaced in place,
                                // and the list returned is set back on the action.
                                pageObjectModel.getActionList().forEach(pageAction -> pageAction.getSteps().stream()
                                        .filter(step -> step.webAction != null && step.webAction.object != null && step.webAction.object.pageObjectReference != null)
                                        .filter(step -> step.webAction.object.pageObjectReference.getObjectId().equals(referencedPageObject.getId()))
                                        .forEach(refStep -> pageAction.setSteps(resolvePageObjectReference(referencedPageObject, modelChanged, new ArrayList<>(pageAction.getSteps()), refStep)))
                                );
                                if (modelChanged.get()) {
                                    try {
                                        update(projectId, pageObjectModel);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                    }
                });

            } catch (IOException e) {
                statusCode.set(422);
            }
        });
        routingContext.response().setStatusCode(statusCode.get()).end();
    }

    /**
     * Same batch flow as resolvePageActions, but every step that references the page action is
     * removed from its owner instead of being inlined. Parse errors set 422 and are logged.
     */
    public static void deletePageActions(RoutingContext routingContext) {
        AtomicInteger statusCode = new AtomicInteger(200);

        String projectId = routingContext.request().headers().get("project-id");

        JsonArray requests = routingContext.body().asJsonArray();

        requests.forEach(raw -> {
            JsonObject request = new JsonObject(raw.toString());
            try {
                List<ItemUsage> usageList = Arrays.asList(ObjectMapper.getMapper().readValue(
                        request.getJsonArray("usages").toString(), ItemUsage[].class));
                PageAction referencedPageAction = ObjectMapper.getMapper().readValue(request.getJsonObject("item").toString(), PageAction.class);

                List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId).stream()
                        .filter(testCase -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(testCase.id)))
                        .collect(Collectors.toList());

                List<PageObjectModel> collectStorableObjects = readAllModels(projectId);
                List<PageObjectModel> pageObjectModels = collectStorableObjects.stream()
                        .filter(pageObjectModel -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(pageObjectModel.getId())))
                        .collect(Collectors.toList());

                List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId).stream()
                        .filter(stepDefinition -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(stepDefinition.id)))
                        .collect(Collectors.toList());

                usageList.forEach(itemUsage -> {
                    switch (itemUsage.getType()) {
                        case "test case":
                            testCases.forEach(testCase -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                // Each removal works on a fresh copy of the current array, so
                                // removals made earlier in this pass are kept.
                                Arrays.stream(testCase.steps)
                                        .filter(step -> step.pageActionReference != null && step.pageActionReference.getPageActionId().equals(referencedPageAction.getId()))
                                        .forEach(refStep -> testCase.steps = removePageActionReference(referencedPageAction, modelChanged, new ArrayList<>(Arrays.asList(testCase.steps)), refStep).toArray(new TestStep[0]));

                                if (modelChanged.get()) {
                                    try {
                                        TraditionalTestCaseRoutes.update(testCase, projectId);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                        case "step definition":
                            stepDefinitions.forEach(stepDefinition -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                Arrays.stream(stepDefinition.gluecode.teststeps)
                                        .filter(step -> step.pageActionReference != null && step.pageActionReference.getPageActionId().equals(referencedPageAction.getId()))
                                        .forEach(refStep -> stepDefinition.gluecode.teststeps = removePageActionReference(referencedPageAction, modelChanged, new ArrayList<>(Arrays.asList(stepDefinition.gluecode.teststeps)), refStep).toArray(new TestStep[0]));

                                if (modelChanged.get()) {
                                    try {
                                        StepDefinitionController.update(projectId, stepDefinition);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                        case "page action":
                            pageObjectModels.forEach(pageObjectModel -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                pageObjectModel.getActionList().forEach(pageAction -> pageAction.getSteps().stream()
                                        .filter(step -> step.pageActionReference != null && step.pageActionReference.getPageActionId().equals(referencedPageAction.getId()))
                                        .forEach(refStep -> pageAction.setSteps(removePageActionReference(referencedPageAction, modelChanged, new ArrayList<>(pageAction.getSteps()), refStep)))
                                );

                                if (modelChanged.get()) {
                                    try {
                                        update(projectId, pageObjectModel);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                    }
                });
            } catch (IOException e) {
                statusCode.set(422);
                LOG.error(e);
            }
        });

        routingContext.response().setStatusCode(statusCode.get()).end();
    }

    /**
     * Same as deletePageActions for page objects: whole steps whose web action refers to the
     * object are dropped, not just their reference.
     */
    public static void deletePageObjects(RoutingContext routingContext) {
        AtomicInteger statusCode = new AtomicInteger(200);

        String projectId = routingContext.request().headers().get("project-id");

        JsonArray requests = routingContext.body().asJsonArray();

        requests.forEach(raw -> {
            JsonObject request = new JsonObject(raw.toString());
            try {
                List<ItemUsage> usageList = Arrays.asList(ObjectMapper.getMapper().readValue(
                        request.getJsonArray("usages").toString(), ItemUsage[].class));
                PageObject referencedPageObject = ObjectMapper.getMapper().readValue(request.getJsonObject("item").toString(), PageObject.class);

                List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId).stream()
                        .filter(testCase -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(testCase.id)))
                        .collect(Collectors.toList());

                List<PageObjectModel> collectStorableObjects = readAllModels(projectId);
                List<PageObjectModel> pageObjectModels = collectStorableObjects.stream()
                        .filter(pageObjectModel -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(pageObjectModel.getId())))
                        .collect(Collectors.toList());

                List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId).stream()
                        .filter(stepDefinition -> usageList.stream()
                                .anyMatch(usage -> usage.getId().equals(stepDefinition.id)))
                        .collect(Collectors.toList());

                usageList.forEach(itemUsage -> {
                    switch (itemUsage.getType()) {
                        case "test case":
                            testCases.forEach(testCase -> {

                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                Arrays.stream(testCase.steps)
                                        .filter(step -> step.webAction != null && step.webAction.object != null && step.webAction.object.pageObjectReference != null)
                                        .filter(step -> step.webAction.object.pageObjectReference.getObjectId().equals(referencedPageObject.getId()))
                                        .forEach(refStep -> testCase.steps = removePageObjectReference(referencedPageObject, modelChanged, new ArrayList<>(Arrays.asList(testCase.steps)), refStep).toArray(new TestStep[0]));

                                if (modelChanged.get()) {
                                    try {
                                        TraditionalTestCaseRoutes.update(testCase, projectId);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                        case "step definition":
                            stepDefinitions.forEach(stepDefinition -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                Arrays.stream(stepDefinition.gluecode.teststeps)
                                        .filter(step -> step.webAction != null && step.webAction.object != null && step.webAction.object.pageObjectReference != null)
                                        .filter(step -> step.webAction.object.pageObjectReference.getObjectId().equals(referencedPageObject.getId()))
                                        .forEach(refStep -> stepDefinition.gluecode.teststeps = removePageObjectReference(referencedPageObject, modelChanged, new ArrayList<>(Arrays.asList(stepDefinition.gluecode.teststeps)), refStep).toArray(new TestStep[0]));

                                if (modelChanged.get()) {
                                    try {
                                        StepDefinitionController.update(projectId, stepDefinition);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                        case "page action":
                            pageObjectModels.forEach(pageObjectModel -> {
                                AtomicBoolean modelChanged = new AtomicBoolean(false);

                                pageObjectModel.getActionList().forEach(pageAction -> pageAction.getSteps().stream()
                                        .filter(step -> step.webAction != null && step.webAction.object != null && step.webAction.object.pageObjectReference != null)
                                        .filter(step -> step.webAction.object.pageObjectReference.getObjectId().equals(referencedPageObject.getId()))
                                        .forEach(refStep -> pageAction.setSteps(removePageObjectReference(referencedPageObject, modelChanged, new ArrayList<>(pageAction.getSteps()), refStep)))
                                );

                                if (modelChanged.get()) {
                                    try {
                                        update(projectId, pageObjectModel);
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            });
                            break;
                    }
                });

            } catch (IOException e) {
                statusCode.set(422);
            }
        });

        routingContext.response().setStatusCode(statusCode.get()).end();
    }

    /**
     * Replaces refStep in testSteps with the page action's own steps, filling in variable
     * placeholders. For each action step, every ${name} of the action's variables is replaced with
     * the value that the reference gives for that variable id, by text substitution on the step's
     * JSON. For example, a step typing ${user} with reference value alice becomes a step typing
     * alice. Returns the same list, changed; when the ids differ, nothing changes.
     */
    private static List<TestStep> resolvePageActionReference(PageAction pageAction, AtomicBoolean modelChanged, List<TestStep> testSteps, TestStep refStep) {
        if (refStep.pageActionReference.getPageActionId().equals(pageAction.getId())) {
            // Position of the reference; inlined steps are inserted from here on, so they keep the
            // action's order. refStep must be in testSteps, because an index of -1 makes remove
            // throw.
            AtomicInteger index = new AtomicInteger(testSteps.indexOf(refStep));
            testSteps.remove(index.get());

            pageAction.getSteps().forEach(actionStep -> {
                for (PageActionVariable variable : pageAction.getVariableList()) {
                    String varName = "${" + variable.getName() + "}";
                    // Every action variable needs a matching variable on the reference; otherwise
                    // get throws NoSuchElementException.
                    String varValue = refStep.pageActionReference.getVariables().stream()
                            .filter(refVar -> refVar.getId().equals(variable.getId()))
                            .findAny().get().getValue();
                    // The step is serialized with Vert.x and parsed back with the josf mapper,
                    // producing a changed copy while the action's own step objects stay as they
                    // were.
                    String rawActionStep = Json.encodePrettily(actionStep);
                    rawActionStep = rawActionStep.replace(varName, varValue);
                    try {
                        // If parsing fails, the previous version of the step is kept and the
                        // remaining variables are still applied to it.
                        actionStep = ObjectMapper.getMapper().readValue(rawActionStep, TestStep.class);
                    } catch (IOException e) {
                        LOG.error("Error reading test step.", e);
                    }

                }
                modelChanged.set(true);
                // Inserted at the running index, which then advances. For example, a reference at
                // position 2 and three action steps places them at 2, 3 and 4, and the later steps
                // shift back.
                testSteps.add(index.get(), actionStep);
                index.getAndIncrement();
            });
        }
        return testSteps;
    }

    /**
     * Replaces the web action object of the referencing step with the first test object of the
     * page object. getTestObjects must be non-empty.
     */
    private static List<TestStep> resolvePageObjectReference(PageObject pageObject, AtomicBoolean modelChanged, List<TestStep> testSteps, TestStep refStep) {
        if (refStep.webAction.object.pageObjectReference.getObjectId().equals(pageObject.getId())) {
            AtomicInteger index = new AtomicInteger(testSteps.indexOf(refStep));

            // Works on the element that indexOf finds, which equals refStep. The list copies share
            // step objects with the caller's array, so the change is also visible there.
            testSteps.get(index.get()).webAction.object = pageObject.getTestObjects().get(0);
            modelChanged.set(true);
        }
        return testSteps;
    }

    /**
     * Drops the first element equal to refStep when it references this page action, and flags the
     * owner as changed.
     */
    private static List<TestStep> removePageActionReference(PageAction pageAction, AtomicBoolean modelChanged, List<TestStep> testSteps, TestStep refStep) {
        if (refStep.pageActionReference.getPageActionId().equals(pageAction.getId())) {
            AtomicInteger index = new AtomicInteger(testSteps.indexOf(refStep));
            testSteps.remove(index.get());

            modelChanged.set(true);
        }
        return testSteps;
    }

    /**
     * Same as removePageActionReference, keyed on the page object reference of the step's web
     * action.
     */
    private static List<TestStep> removePageObjectReference(PageObject pageObject, AtomicBoolean modelChanged, List<TestStep> testSteps, TestStep refStep) {
        if (refStep.webAction.object.pageObjectReference.getObjectId().equals(pageObject.getId())) {
            AtomicInteger index = new AtomicInteger(testSteps.indexOf(refStep));
            testSteps.remove(index.get());

            modelChanged.set(true);
        }
        return testSteps;
    }

    /**
     * Counts steps that reference actionId, recursing into step groups and their else clause. A
     * step that has a reference is counted and not searched further. For example, steps [ref A,
     * group{ref A, else{ref A}}] give 3 for A.
     */
    private static Long getPageActionUsages(TestStep[] testSteps, String actionId) {
        Long usages = 0L;
        for (TestStep step : testSteps) {
            if (step.pageActionReference != null) {
                // A reference with a null action id adds nothing.
                if (step.pageActionReference.getPageActionId() != null && step.pageActionReference.getPageActionId().equals(actionId))
                    usages++;
            } else {
                if (step.testStepGroup != null) {
                    usages += getPageActionUsages(step.testStepGroup.testSteps, actionId);
                    // groupCondition and elseClause are optional, but the group's own step array
                    // must be non-null.
                    if (step.testStepGroup.groupCondition != null && step.testStepGroup.groupCondition.elseClause != null) {
                        usages += getPageActionUsages(step.testStepGroup.groupCondition.elseClause.testSteps, actionId);
                    }
                }
            }
        }
        return usages;
    }

    /**
     * Loads all models, test cases and step definitions of the project once, counts references of
     * the given kind to the id path parameter, and returns the ItemUsage list as JSON.
     */
    private static void collectPageItemUsage(RoutingContext routingContext, String itemType) {
        int statusCode = 200;
        String objectId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");

        List<PageObjectModel> pageObjectModels = readAllModels(projectId);
        List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
        List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);

        List<ItemUsage> usageList = collectPageItemUsage(objectId,
                itemType, pageObjectModels, testCases, stepDefinitions);

        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(usageList));
    }

    /**
     * Builds one ItemUsage for each owner that references objectId at least once: test cases (main
     * and postcondition steps), step definitions, and each page action of each model. itemType
     * pageObjects counts page object references, pageActions counts page action references, and
     * any other value yields no usages. Entries are added from parallel streams, so their order is
     * not fixed.
     */
    public static List<ItemUsage> collectPageItemUsage(String objectId,
                                                       String itemType,
                                                       List<PageObjectModel> pageObjectModels,
                                                       List<TraditionalTestCase> testCases,
                                                       List<StepDefinition> stepDefinitions) {
        // filled from parallel streams
        List<ItemUsage> usageList = Collections.synchronizedList(new ArrayList<>());

        testCases.parallelStream()
                .filter(testCase -> testCase.steps != null)
                .forEach(testCase -> {
                    // Usages from the steps and the postcondition are summed; for example, 2 in
                    // steps and 1 in the postcondition give one ItemUsage with count 3.
                    AtomicLong count = new AtomicLong(0L);
                    Long usages = 0L;
                    // The two checks are separate ifs; an itemType that matches neither leaves
                    // usages at 0, and no usage is added.
                    if (itemType.equals("pageObjects")) {
                        usages = getObjectUsages(testCase.steps, objectId);
                        if (testCase.postCondition != null && testCase.postCondition.steps != null)
                            usages += getObjectUsages(testCase.postCondition.steps, objectId);
                    }
                    if (itemType.equals("pageActions")) {
                        usages = getPageActionUsages(testCase.steps, objectId);
                        if (testCase.postCondition != null && testCase.postCondition.steps != null)
                            usages += getPageActionUsages(testCase.postCondition.steps, objectId);
                    }
                    count.addAndGet(usages);

                    if (count.get() > 0) {
                        // The usage carries the owner's type string, id and title; the resolve and
                        // delete routes select owners by this id and switch on this type string.
                        ItemUsage usage = new ItemUsage("test case", testCase.id, testCase.title, count.get());
                        usageList.add(usage);
                    }
                }); // END test cases stream

        // Only teststeps is null-checked, so gluecode itself must be non-null.
        stepDefinitions.parallelStream().filter(stepDefinition -> stepDefinition.gluecode.teststeps != null).forEach(stepDefinition -> {
            AtomicLong count = new AtomicLong(0L);
            Long usages = 0L;
            if (itemType.equals("pageObjects"))
                usages = getObjectUsages(stepDefinition.gluecode.teststeps, objectId);
            if (itemType.equals("pageActions"))
                usages = getPageActionUsages(stepDefinition.gluecode.teststeps, objectId);
            count.addAndGet(usages);

            if (count.get() > 0) {
                ItemUsage usage = new ItemUsage("step definition", stepDefinition.id, stepDefinition.keyword + " " + stepDefinition.text, count.get());
                usageList.add(usage);
            }
        }); // END step definition stream

        pageObjectModels.parallelStream()
                .forEach(pageObjectModel -> pageObjectModel.getActionList().parallelStream()
                        .forEach(pageAction -> {
                            Long usages = 0L;
                            if (itemType.equals("pageObjects"))
                                usages = getObjectUsages(pageAction.getSteps().toArray(new TestStep[0]), objectId);
                            if (itemType.equals("pageActions"))
                                usages = getPageActionUsages(pageAction.getSteps().toArray(new TestStep[0]), objectId);
                            if (usages > 0) {
                                // For page actions, the usage id is the owning model's id and the
                                // title is the action's title, because the resolve and delete
                                // routes select models by id. A model with two referencing actions
                                // gives two usages with the same id.
                                ItemUsage usage = new ItemUsage("page action", pageObjectModel.getId(), pageAction.getTitle(), usages);
                                usageList.add(usage);
                            }
                        })
                ); // END page object models stream

        return usageList;
    }

    /**
     * Counts steps whose web action object holds a page object reference to objectId, recursing
     * into step groups and their else clause. Only steps without a web action are checked for a
     * group.
     */
    private static Long getObjectUsages(TestStep[] steps, String objectId) {
        long usages = 0L;
        for (TestStep step : steps) {
            if (step.webAction != null) {
                if (step.webAction != null && step.webAction.object != null && step.webAction.object.pageObjectReference != null && step.webAction.object.pageObjectReference.getObjectId().equals(objectId))
                    usages++;
            } else {
                if (step.testStepGroup != null) {
                    usages += getObjectUsages(step.testStepGroup.testSteps, objectId);
                    if (step.testStepGroup.groupCondition != null && step.testStepGroup.groupCondition.elseClause != null) {
                        usages += getObjectUsages(step.testStepGroup.groupCondition.elseClause.testSteps, objectId);
                    }
                }
            }
        }
        return usages;
    }

    /**
     * Returns the folder and model listing of the whole project tree as listOfFiles; a depth of
     * 1000 lets the walk reach far deeper than the usual folder/<id> layout. An IOException gives
     * 400.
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
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Loads a full model. It reads page-object.json through getModel and marks the model as
     * PageObjectModel, then replaces the action and object lists with the contents of the
     * _actions_ and _objects_ folders. If a folder is missing, the list stored in the file itself
     * is kept. Unreadable item files are logged and skipped.
     */
    private static PageObjectModel getPageFromDirectory(Path filePath) throws IOException {
        // Accept the model directory as well as the model file itself
        if (!filePath.endsWith("page-object.json")) {
            // Accepts either the model directory or the page-object.json path itself.
            filePath = filePath.resolve("page-object.json");
        }

        // A missing file is an IOException, which readAllModels turns into a skipped entry.
        if (!Files.exists(filePath))
            throw new IOException(String.format("File not %s found", filePath.toString()));

        PageObjectModel model = getModel(new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8));
        // objectType is set on every load, overriding any value stored in the file.
        model.setObjectType("PageObjectModel");

        if (filePath.getParent().resolve("_actions_").toFile().exists()) {
            // Only regular files named action-*.json count, and Files.walk also descends into
            // subfolders of _actions_.
            List<PageAction> actionList = Files.walk(filePath.getParent().resolve("_actions_"))
                    .filter(f -> f.toFile().isFile()
                            && f.getFileName().toString().startsWith("action-")
                            && f.getFileName().toString().endsWith(".json"))
                    .parallel()
                    .flatMap(actionFile -> {
                        try {
                            return Stream.of(ObjectMapper.getMapper().readValue(actionFile.toFile(), PageAction.class));
                        } catch (IOException e) {
                            LOG.error("There was an error reading page action " + actionFile.toAbsolutePath());
                            // flatMap treats a null result as an empty stream, so the unreadable
                            // file simply drops out.
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // The list order follows the walk; the intended ordering is recorded separately in
            // pageActionOrder.
            model.setActionList(actionList);
        }

        // Read the page objects in the _objects_ folder
        if (filePath.getParent().resolve("_objects_").toFile().exists()) {
            // Same loading for object-*.json files in the _objects_ folder; their ordering is
            // recorded separately in pageObjectOrder.
            List<PageObject> objectList = Files.walk(filePath.getParent().resolve("_objects_"))
                    .filter(f -> f.toFile().isFile()
                            && f.getFileName().toString().startsWith("object-")
                            && f.getFileName().toString().endsWith(".json"))
                    .parallel()
                    .flatMap(objectFile -> {
                        try {
                            return Stream.of(ObjectMapper.getMapper().readValue(objectFile.toFile(), PageObject.class));
                        } catch (IOException e) {
                            LOG.error("There was an error reading page object " + objectFile.toAbsolutePath());
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            model.setObjectList(objectList);
        }

        return model;
    }

    /**
     * Produces a flat listing relative to basePath: plain folders appear as their path, and each
     * model appears as <folder>/<title>.<id>.page-object. Model directories are left out because
     * they contain page-object.json. basePath is created if missing, so a new project gets a
     * listing without an error.
     */
    public static List<String> getAllModelPaths(Path basePath, int maxDepth) throws IOException {
        final Path trashPath = basePath.resolve("trash");
        if (!Files.exists(basePath)) {
            Files.createDirectories(basePath);
        }
        // Trash, history and item folder filters match those in readAllModels, and basePath itself
        // is excluded.
        return Files.walk(basePath, maxDepth)
                .filter(path -> !path.startsWith(trashPath))
                .filter(path -> !path.toString().endsWith(File.separator + "history"))
                .filter(path -> !path.toString().endsWith(File.separator + "_actions_"))
                .filter(path -> !path.toString().endsWith(File.separator + "_objects_"))
                .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                .filter(path -> !path.equals(basePath))
                .parallel()
                .flatMap(path -> {
                    // A directory is kept only if it is not a model directory; for example, /login
                    // stays while /login/<id> is dropped.
                    if (Files.isDirectory(path)) {
                        if (!Files.exists(path.resolve("page-object.json"))) {
                            String filePath = path.toString().replace(basePath.toString(), "");
                            return Stream.of(filePath);
                        }
                    } else if (path.endsWith(controller.getFileName())) {
                        try {
                            PageObjectModel found = getPageFromDirectory(path);
                            String title = found.getTitle();

                            // Example with separator /: basePath /data/proj, file
                            // /data/proj/login/abc/page-object.json, title Home and id abc give
                            // /login/Home.abc.page-object.
                            String filePath = path.toString().replace(basePath.toString(), "")
                                    .replace(File.separator + found.getId(), "")
                                    .replace("page-object.json", title) + "." + found.getId() + ".page-object";
                            return Stream.of(filePath);
                        } catch (IOException e) {
                            // A model that fails to load is logged and left out of the listing.
                            LOG.error("Error reading page object model from path: " + path, e);
                        }
                    }
                    return Stream.empty();
                })
                .collect(Collectors.toList());
    }

    /**
     * Resolves a path such as login/Home to a model. The parent part names the folder, the last
     * part is matched against the titles of models in that folder, and the full model is then
     * loaded by id through read. No match gives 400, and an IOException, including a parent
     * outside the project, gives 400 with its message.
     */
    public static void getModelByPath(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        try {

            String path = routingContext.request().getParam("path");
            String parentPath = "";

            // A bare name such as Home has no parent, so the project root is searched.
            if (new File(path).getParent() != null)
                parentPath = new File(path).getParent();

            // Depth 2 reaches folder/<id>/page-object.json but not models in deeper subfolders.
            Optional<PageObjectModel> first = getAllModelsInPath(projectPath(projectId, parentPath), 2).parallelStream()
                    .filter(page -> page.getTitle().equals(new File(path).getName()))
                    .findFirst();

            if (first.isPresent()) {
                // getAllModelsInPath parses the file alone, without actions and objects; read
                // reloads the model with both item folders merged.
                PageObjectModel model = read(projectId, first.get().getId());
                model.setObjectType("PageObjectModel");
                response = new JsonObject(Json.encode(model));
            } else {
                statusCode = 400;
                response = new ErrorResponse("", "Unable to move to find: " + path)
                        .getErrorResponse();
            }
        } catch (IOException e) {
            statusCode = 400;
            response = new ErrorResponse("", e.getMessage()).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Parses every page-object.json within maxDepth levels of path, without merging the item
     * folders. Unreadable files are logged and skipped, and a start path that does not exist makes
     * Files.walk throw.
     */
    private static List<PageObjectModel> getAllModelsInPath(Path path, int maxDepth) throws IOException {
        return Files.walk(path, maxDepth)
                .filter(file -> file.endsWith("page-object.json"))
                .parallel()
                .flatMap(file -> {
                    try {
                        PageObjectModel model = getModel(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                        return Stream.of(model);
                    } catch (IOException ex) {
                        LOG.error("POM not found:", ex);
                        return Stream.empty();
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Creates a folder called name under directory, checked to stay inside the project, and echoes
     * both values. An existing folder is not an error, because createDirectories accepts it.
     */
    public static void createDirectory(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String name = request.getString("name");
        String directory = request.getString("directory");
        // A missing directory field means the project root.
        directory = directory != null ? directory : "/";

        try {
            // directory and name are joined with a separator, so name becomes a child of directory.
            Path path = projectPath(projectId, directory.concat("/").concat(name));
            Files.createDirectories(path);
            response.put("directory", directory);
            response.put("name", name);
        } catch (IOException noNewDirs) {
            String errorMessage = String.format("Unable to resolve path: '%s/%s'", directory, name);

            statusCode = 400;
            response = new ErrorResponse("0", errorMessage, request, noNewDirs).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Moves a folder or a model into the folder targetPath. The move is refused when the target
     * already holds a model titled like origin's last segment, or a direct entry with that name. A
     * folder is moved as it is; otherwise the last segment is taken as a model title, and that
     * model's id directory is moved. Errors give 400 with their message.
     */
    public static void move(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String originPath = request.getString("originPath");
        String targetPath = request.getString("targetPath");
        String projectId = routingContext.request().headers().get("project-id");

        Path target = controller.getWorkingDirectory(projectId, targetPath);
        Path origin = controller.getWorkingDirectory(projectId, originPath);

        try {
            // Both paths are checked before anything is read or moved.
            within(controller.getWorkingDirectory(projectId, ""), target);
            within(controller.getWorkingDirectory(projectId, ""), origin);
            // The last segment of originPath serves as the title; for example, login/Home gives
            // Home.
            String oldTitle = Paths.get(originPath).getFileName().toString();
            long countSameFiles = getAllModelsInPath(target, 2).stream()
                    .filter(page -> page.getTitle().equals(oldTitle))
                    .count();
            // Depth 1 lists the direct children of target, and the first filter drops target
            // itself.
            long countSameDirectories = Files.walk(target, 1)
                    .filter(dir -> !dir.equals(target))
                    .filter(dir -> dir.getFileName().toString().equals(oldTitle))
                    .count();
            if ((countSameFiles + countSameDirectories) != 0L)
                throw new IOException("An item or folder with that name already exists in that directory");

            if (Files.isDirectory(origin)) {
                // The folder keeps its own name under target.
                Files.move(origin, target.resolve(origin.getFileName()));
            } else {
                // For a model, origin ends in its title rather than its id, so the model is found
                // by title among its siblings.
                Optional<PageObjectModel> first = getAllModelsInPath(origin.getParent(), 2).stream()
                        .filter(model -> model.getTitle().equals(oldTitle))
                        .findFirst();

                // good indication the page object is there
                if (first.isPresent()) {
                    PageObjectModel model = read(projectId, first.get().getId());
                    // The model directory is the id under origin's parent, matching the layout
                    // that create writes.
                    Path pagePath = origin.getParent().resolve(model.getId());
                    Files.move(pagePath, target.resolve(pagePath.getFileName()));
                } else {
                    throw new IOException("No such file available");
                }
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", ioEx.getMessage(), request, ioEx).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Renames a folder by moving it, or renames a model by changing its title through update,
     * which checks title uniqueness in the folder. A model's directory name, which is its id,
     * stays the same. Any IOException gives 400 with a fixed message.
     */
    public static void rename(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String oldPath = request.getString("oldPath");
        String newPath = request.getString("newPath");

        try {
            Path oldLocation = projectPath(projectId, oldPath);
            Path newLocation = projectPath(projectId, newPath);
            if (Files.isDirectory(oldLocation)) {
                Files.move(oldLocation, newLocation);
            } else {
                // Old and new titles are the last segments of the two paths; for a model, the
                // parent part of newPath is not used.
                String oldTitle = Paths.get(oldPath).getFileName().toString();
                String newTitle = Paths.get(newPath).getFileName().toString();
                Optional<PageObjectModel> first = getAllModelsInPath(oldLocation.getParent(), 2).stream()
                        .filter(page -> page.getTitle().equals(oldTitle))
                        .findFirst();
                // good indication the page object is there
                if (first.isPresent()) {
                    PageObjectModel newModel = read(projectId, first.get().getId());
                    newModel.setTitle(newTitle);
                    update(projectId, newModel);
                } else {
                    throw new IOException("No such file available");
                }
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to rename file or folder", request, ioEx).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Copies a model under a new title and a fresh hash id into the same folder, with new random
     * ids for every action, object and action variable, and the order lists rewritten to the new
     * ids. Folders are not duplicated, and an unknown title does nothing; both cases answer 200
     * with an empty object.
     */
    public static void duplicate(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String toDuplicate = routingContext.request().getParam("path");
        String title = routingContext.request().getParam("title");
        String projectId = routingContext.request().headers().get("project-id");

        try {
            if (!Files.isDirectory(projectPath(projectId, toDuplicate))) {
                String oldTitle = Paths.get(toDuplicate).getFileName().toString();
                // Only the last segment of the title parameter is used.
                String newTitle = Paths.get(title).getFileName().toString();

                Optional<PageObjectModel> first = getAllModelsInPath(controller.getWorkingDirectory(projectId, toDuplicate).getParent(), 2).stream()
                        .filter(page -> page.getTitle().equals(oldTitle))
                        .findFirst();

                // good indication the page object is there
                if (first.isPresent()) {
                    PageObjectModel duplicate = read(projectId, first.get().getId());
                    duplicate.setTitle(newTitle);
                    duplicate.setId(hashids.encode(System.currentTimeMillis()));

                    if (duplicate.getActionList() != null)
                        duplicate.getActionList().forEach(action -> {
                            // Each action gets a fresh UUID, written into the same position of
                            // pageActionOrder, so the copy keeps its ordering while its ids differ
                            // from the source's.
                            String newId = UUID.randomUUID().toString();
                            if (duplicate.getPageActionOrder() != null) {
                                int index = duplicate.getPageActionOrder().indexOf(action.getId());
                                if (index != -1)
                                    duplicate.getPageActionOrder().set(index, newId);
                            }
                            action.setId(newId);
                            if (action.getVariableList() != null)
                                action.getVariableList().forEach(variable -> variable.setId(UUID.randomUUID().toString()));
                        });

                    if (duplicate.getObjectList() != null)
                        duplicate.getObjectList().forEach(object -> {
                            // Objects get the same treatment, with pageObjectOrder updated in
                            // place.
                            String newId = UUID.randomUUID().toString();
                            if (duplicate.getPageObjectOrder() != null) {
                                int index = duplicate.getPageObjectOrder().indexOf(object.getId());
                                if (index != -1)
                                    duplicate.getPageObjectOrder().set(index, newId);
                            }
                            object.setId(newId);
                        });

                    // Strips the last segment to get the parent folder text; for example,
                    // login/Home gives login/ and then login/<newId>.
                    String[] paths = toDuplicate.split("/");
                    int sizeOfLastPath = paths[paths.length - 1].length();
                    String parentsPath = toDuplicate.substring(0, toDuplicate.length() - sizeOfLastPath);
                    String newPath = parentsPath + duplicate.getId();

                    // The new directory is checked to stay within the project before it is
                    // created.
                    Path parent = projectPath(projectId, newPath);
                    Files.createDirectories(parent);
                    Path filePath = parent.resolve(controller.getFileName());
                    // writeModel creates the item folders and writes each item file, so the copy
                    // is complete on disk.
                    writeModel(filePath, duplicate);

                }
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to move to duplicate: " + toDuplicate, null, ioEx).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Moves a model directory or a folder into <project>/trash under the name <id>-<millis>. path
     * locates the item; when an id is given, the id directory under path's parent is moved,
     * otherwise path's parent itself. Source and target are each checked against their base.
     * Failures give 400.
     */
    public static void moveToTrash(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String toDelete = routingContext.request().getParam("path");
        String id = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");

        Path toDeletePath = controller.getWorkingDirectory(projectId, toDelete).getParent();
        // The literal string undefined means no id; in that case the parent of path is moved as it
        // is.
        if (!id.equals("undefined"))
            toDeletePath = toDeletePath.resolve(id);

        // use the base directory for the trash.
        Path root = controller.getWorkingDirectory(projectId, "");
        Path trashDirectory = root.resolve("trash");
        try {
            within(root, toDeletePath);
            // The timestamp suffix keeps repeated trashing of the same id apart; for example, abc
            // becomes abc-<millis>.
            Path trashTarget = within(trashDirectory, trashDirectory.resolve(id + "-" + System.currentTimeMillis()));
            if (!Files.exists(trashDirectory))
                Files.createDirectories(trashDirectory);
            // Once moved under trash, the item no longer shows up in readAllModels or
            // getAllModelPaths, which both skip that folder.
            Files.move(toDeletePath, trashTarget);
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to move to trash: " + toDelete, null, ioEx).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }
}
