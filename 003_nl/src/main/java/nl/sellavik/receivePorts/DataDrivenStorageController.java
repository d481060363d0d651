/*
 * Vert.x route handlers that keep data-driven storage items as JSON files in a project's working
 * directory, with one directory per item named by a generated hashid and a
 * data-driven-storage.json inside it. Items are found either by walking the tree for a JSON file
 * whose parent directory name equals the id, or by matching the title among the items of one
 * folder. Clients address items by a title-based path such as "folderA/Users", and these handlers
 * map that path to the real id directory. All handlers share the static
 * JsonStorableObjectController, which resolves paths, and the Hashids encoder that makes ids.
 * Handlers that resolve request paths themselves check them with requireInWorkingDirectory before
 * touching the disk. The usage handler counts references to a storage item across test cases, step
 * definitions and page actions.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.buffer.Buffer;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.base.TraditionalTestCase;
import josf.model.datadriven.DataDrivenStorage;
import josf.model.datadriven.VariableRunData;
import josf.model.gherkin.StepDefinition;
import josf.model.pageObjects.ItemUsage;
import josf.model.pageObjects.PageObjectModel;
import josf.model.testStep.TestStep;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import org.hashids.Hashids;

public class DataDrivenStorageController {
    private static Logger LOG = Logger.getLogger(DataDrivenStorageController.class.getName());
    /**
     * Shared path helper configured once in the static block; getWorkingDirectory(projectId, sub)
     * gives the base that every lookup and write here is resolved against.
     */
    private static JsonStorableObjectController controller = new JsonStorableObjectController();
    /**
     * Encodes the current time in milliseconds into short item ids, which become directory names.
     */
    private static Hashids hashids;

    static {
        // The name of the json file also serves as the hashids salt
        controller.setFileName("data-driven-storage.json");
        // The object directory is set before the Hashids encoder is built, so the controller is
        // fully configured before any handler runs.
        controller.setObjectDirectory("data-driven-storage");
        // Minimum id length 3, drawn only from the given alphabet; because the salt is the file
        // name, changing the file name changes every id generated afterwards.
        hashids = new Hashids(controller.getFileName(), 3, "acefghkopqrstxy123456789");
    }

    /**
     * Creates an empty storage item: a new hashid directory under the requested folder, holding a
     * JSON file with the title, the id and an empty run-data list. It answers with that model, or
     * with 400 when the path is rejected or cannot be written.
     */
    public static void create(RoutingContext routingContext){

        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();

        String projectId = routingContext.request().headers().get("project-id");

        String name = request.getString("name");
        String directory = request.getString("directory");

        // The id is also written into the request object, so an error response echoes the request
        // together with the generated id.
        String hashId = hashids.encode(System.currentTimeMillis());
        request.put("id", hashId);
        Path path = controller.getWorkingDirectory(projectId,directory);

        try{
            // A directory value such as "../.." that normalizes outside the project base is
            // rejected here, before any directory is created, and ends in the 400 branch.
            path = requireInWorkingDirectory(projectId, path.resolve(hashId));
            Files.createDirectories(path);

            // Create the data-driven-storage.json
            DataDrivenStorage model = new DataDrivenStorage();
            model.setTitle(name);
            model.setId(hashId);
            model.setVariableRunDataList(new VariableRunData[]{});

            // The file must sit directly inside the id directory, because read and update find an
            // item by comparing the JSON file's parent directory name with its id.
            BufferedWriter writer = Files.newBufferedWriter(path.resolve(controller.getFileName()), StandardCharsets.UTF_8);
            writer.write(Json.encodePrettily(model));
            writer.close();

            // Encoding and re-parsing turns the model into a JsonObject, so both branches can
            // share the single response-writing block below.
            response = new JsonObject(Json.encode(model));

        }catch (IOException noNewDirs){
            statusCode = 400;
            response = new ErrorResponse("", "Unable to write testcase", request).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));

    }


    /**
     * Replaces a stored item with the request body. The body is mapped to the model, its title is
     * checked for path-unsafe characters, and the work is handed to the overload below. Any
     * IOException, including a title collision, is answered with 422 and the exception message.
     */
    public static void update(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request1 = routingContext.body().asJsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        DataDrivenStorage model = null;
        try {
            model = ObjectMapper.getMapper().readValue(request1.toString(),DataDrivenStorage.class);

            // Titles are used as the last segment of client paths and in the listing built by
            // getAllModelPaths, so characters that are special in paths, such as / \ : * ? " < >
            // |, are refused.
            if(model.getTitle().matches(".*[\\/?<>\\\\:\\*|\"].*")){
                throw new IOException("The title cannot contain one of these characters; /,?,<,>,\\,:,*,|,\"");
            }

            DataDrivenStorageController.update(projectId, model);
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(model));

        } catch (IOException ioEx) {
            String errorMessage = ioEx.getMessage();
            statusCode = 422;
            JsonObject response = new ErrorResponse("0",errorMessage,request1,ioEx).getErrorResponse();
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(response));
        }

    }
    /**
     * Walks the whole project tree for the JSON file whose parent directory is named after
     * model.getId(), checks that a changed title is free in that folder, and overwrites the file
     * with the given model. If no directory matches the id, nothing is written and no error is
     * raised. A null or empty title throws IllegalArgumentException before any file is read.
     */
    public static void update(String projectId, DataDrivenStorage model) throws IOException {
        if(model.getTitle() == null || model.getTitle().isEmpty()){
            throw new IllegalArgumentException("Title field cannot be empty");
        }
        // A lambda in forEach cannot throw a checked exception, so failures are stored here and
        // rethrown once the stream is done; if several files fail, only the last stored exception
        // survives.
        AtomicReference<IOException> exception = new AtomicReference<>();
        Files.walk(controller.getWorkingDirectory(projectId, ""))
                .filter(file -> file.endsWith(controller.getFileName()))
                .filter(file -> file.getParent().getFileName().toString().equals(model.getId()))
                .parallel()
                .forEach(file -> {
            // The stored title is read first so the collision check runs only when the title
            // actually changes; saving an item under its unchanged title never fails that check.
            try {
                byte[] rawFile = Files.readAllBytes(file);
                String found = new String(rawFile, StandardCharsets.UTF_8);
                DataDrivenStorage storage = (DataDrivenStorage) ObjectMapper.getMapper()
                        .readValue(found, DataDrivenStorage.class);

                // A changed title must not collide with another item in the same folder
                if(!storage.getTitle().equals(model.getTitle())){
                    // Example: for base/folderA/k3x/data-driven-storage.json,
                    // getParent().getParent() is base/folderA, and depth 2 reaches
                    // base/folderA/<id>/data-driven-storage.json for every sibling item, including
                    // this one under its old title.
                    List<DataDrivenStorage> modelsAtSameDepth = getAllModelsInPath(file.getParent().getParent(), 2);
                    long sameTitleCount = modelsAtSameDepth.stream()
                            .filter(sheet -> sheet.getTitle().equals(model.getTitle()))
                            .count();
                    if(sameTitleCount > 0){
                        throw new IOException("Page Object with that name already present in this folder");
                    }
                }

                // The whole file is replaced by the incoming model, so any field the client leaves
                // out is lost from storage.
                BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(model));
                writer.close();
            } catch (IOException ex) {
                exception.set(ex);
            }
        });

        if(exception.get() != null){
            throw exception.get();
        }
    }

    /**
     * Returns the item with the given id as JSON, or 404 with the message when it cannot be found.
     */
    public static void read(RoutingContext routingContext) {
        int statusCode = 200;
        String objectId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");
        try {
            DataDrivenStorage model = DataDrivenStorageController.read(projectId, objectId);
            // The overload returns null both when no file matches and when reading or parsing
            // fails, so both cases end in 404.
            if (model == null) {
                throw new Exception("Model not found");
            }
            routingContext.response()
                    .setStatusCode(statusCode)
                    .end(Json.encodePrettily(model));
        } catch (Exception e) {
            statusCode = 404;
            ErrorResponse error = new ErrorResponse("", e.getMessage());
            routingContext.response()
                    .setStatusCode(statusCode)
                    .end(Json.encode(error.getErrorResponse()));
        }
    }

    /**
     * try-with-resources closes the directory walk. findFirst takes the first JSON file whose
     * parent directory name equals objectId, and any exception is logged and turned into null
     * instead of being thrown.
     */
    public static DataDrivenStorage read(String projectId, String objectId) throws IOException {
        try (Stream<Path> files = Files.walk(controller.getWorkingDirectory(projectId, ""))) {
            Optional<Path> foundFile = files.filter(file -> file.endsWith(controller.getFileName()))
                    .filter(file -> file.getParent().getFileName().toString().equals(objectId))
                    .findFirst();
            if (foundFile.isPresent()) {
                byte[] rawFile = Files.readAllBytes(foundFile.get());
                String found = new String(rawFile, StandardCharsets.UTF_8);
                return (DataDrivenStorage) ObjectMapper.getMapper().readValue(found, DataDrivenStorage.class);
            }
            LOG.error("Error data driven storage not found");
            return null;
        } catch (Exception e) {
            LOG.error("Error mapping page object model", e);
            return null;
        }
    }

    /**
     * Answers with every storage item in the project as a JSON array; when nothing can be read the
     * array is empty, not an error.
     */
    public static void readAll(RoutingContext routingContext) {
        LOG.info("Reading all data driven storages");
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModels(projectId)));
    }

    /**
     * Collects every readable item under the project base. A missing base or a failed walk gives
     * an empty list, and a single unreadable file is logged and skipped.
     */
    public static List<DataDrivenStorage> readAllModels(String projectId) {
        Path basePath = controller.getWorkingDirectory(projectId, "");
        Path trashPath = basePath.resolve("trash");

        if (!basePath.toFile().exists()) {
            LOG.error("Base path does not exist: " + basePath);
            return Collections.emptyList();
        }

        try {
            // The history filters compare strings that include the separator, so base/history and
            // base/history/x/data-driven-storage.json are skipped while base/prehistory/... is
            // kept. Path.endsWith with a String compares whole name elements, so only files named
            // exactly data-driven-storage.json pass.
            return Files.walk(basePath).filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(path -> !path.equals(basePath))
                    .filter(path -> path.endsWith(controller.getFileName()))
                    .parallel()
                    .flatMap(path -> {
                        try {
                            // getModelFromDirectory also sets objectType to "DataDrivenStorage" on
                            // each model returned here.
                            DataDrivenStorage model = getModelFromDirectory(path);
                            return Stream.of(model);
                        } catch (IOException ignore) {
                            LOG.error("Error getting model from directory ", ignore);
                            return Stream.empty();
                        }
                    }).collect(Collectors.toList());
        } catch (IOException readError) {
            LOG.error("Error reading data driven models from " + basePath.toAbsolutePath().toString(), readError);
            return Collections.emptyList();
        }
    }

    /**
     * Moves the item with the given id to trash through the shared controller, then removes the
     * reference from every test case that points at it and saves each one. Only a failed trash
     * move gives 400; a test case that cannot be saved is just logged.
     */
    public static void delete(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String storageId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");
        try {
            controller.moveJsonStorableObjectToTrash(projectId, storageId);
            // This step runs only after the trash move succeeded, so a failed move leaves test
            // case references untouched.
            TraditionalTestCaseRoutes.readAll(projectId)
                    .parallelStream()
                    .filter(testCase -> testCase.dataDrivenStorageReference != null)
                    .filter(testCase -> storageId.equals(testCase.dataDrivenStorageReference.dataSheetReferenceID))
                    .forEach(tc -> {
                        tc.dataDrivenStorageReference = null;
                        try {
                            TraditionalTestCaseRoutes.update(tc, projectId);
                        } catch (IOException e) {
                            LOG.error(e);
                        }
                    });
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("0", ioEx.getMessage()).getErrorResponse();
        }
        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .setStatusCode(statusCode)
                .end(Json.encodePrettily(response));
    }

    /**
     * Loads all page objects, test cases and step definitions of the project once and answers with
     * their usages of the given storage id. Any exception gives 500 with an empty body.
     */
    public static void usage(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String storageId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");
        List<PageObjectModel> pageObjectModels = PageObjectController.readAllModels(projectId);
        List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
        List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);

        try {
            List<ItemUsage> requestUsages = getSheetUsages(
                    storageId,
                    pageObjectModels,
                    testCases,
                    stepDefinitions);

            // getBytes() uses the platform default charset, and content-length below is taken from
            // the same buffer, so the header always matches the bytes sent.
            response.appendBytes(Json.encode(requestUsages).getBytes());
        } catch (Exception ioEx) {
            statusCode = 500;
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Builds the list of places that use sheetId, in this order: test cases with step references,
     * test cases bound to the sheet as their data source, step definitions, and page actions. Each
     * entry carries the number of references found. A test case can appear twice, once per kind.
     */
    public static List<ItemUsage> getSheetUsages(String sheetId,
                                                 List<PageObjectModel> pageObjectModels,
                                                 List<TraditionalTestCase> testCases,
                                                 List<StepDefinition> stepDefinitions) {
        List<ItemUsage> allUsages = new ArrayList<>();
        // Example: a test case with two matching steps and one matching post-condition step gives
        // a single "test case" entry with count 3. A NullPointerException while scanning one test
        // case is printed and only that test case is skipped.
        testCases.forEach(testCase -> {
            try {
                AtomicInteger usageInTestCase = new AtomicInteger();
                usageInTestCase.addAndGet(getUsages(testCase.steps, sheetId));
                if (testCase.postCondition != null && testCase.postCondition.steps != null) {
                    usageInTestCase.addAndGet(getUsages(testCase.postCondition.steps, sheetId));
                }
                if (usageInTestCase.get() > 0) {
                    ItemUsage usage = new ItemUsage("test case", testCase.id, testCase.title, (long) usageInTestCase.get());
                    allUsages.add(usage);
                }
            } catch (NullPointerException e) {
                System.out.println(e);
            }
        });
        // A test case whose dataDrivenStorageReference names this sheet counts once, however many
        // of its steps also reference the sheet.
        List<ItemUsage> result = testCases.stream()
                .filter(tc -> tc.dataDrivenStorageReference != null)
                .filter(tc -> sheetId.equals(tc.dataDrivenStorageReference.dataSheetReferenceID))
                .map(usage -> new ItemUsage("test case (data driven)", usage.getId(), usage.title, 1L))
                .collect(Collectors.toList());

        allUsages.addAll(result);

        // Unlike the test case loop, this loop has no NullPointerException catch, so a step
        // definition without gluecode makes the whole call fail, which usage answers with 500.
        stepDefinitions.forEach(stepDefinition -> {
            AtomicInteger usageInStepDefs = new AtomicInteger();
            usageInStepDefs.addAndGet(getUsages(stepDefinition.gluecode.teststeps, sheetId));
            if (usageInStepDefs.get() > 0) {
                ItemUsage usage = new ItemUsage("step definition", stepDefinition.id, stepDefinition.keyword + " " + stepDefinition.text, (long) usageInStepDefs.get());
                allUsages.add(usage);
            }
        });
        // Usages are reported per page action, not per page object; every entry carries the owning
        // page object's id together with the action title.
        pageObjectModels.forEach(pageObjectModel -> pageObjectModel.getActionList().forEach(pageAction -> {
            AtomicInteger usagesInPageAction = new AtomicInteger();
            usagesInPageAction.addAndGet(getUsages(pageAction.getSteps().toArray(new TestStep[]{}), sheetId));
            if (usagesInPageAction.get() > 0) {
                ItemUsage usage = new ItemUsage("page action", pageObjectModel.getId(), pageAction.getTitle(), (long) usagesInPageAction.get());
                allUsages.add(usage);
            }
        }));

        return allUsages;
    }

    /**
     * A convenient method to get the number of usages for a particular data driven storage
     * in the given TestStep array
     *
     * @param steps Array with TestSteps
     * @param sheetId the ID of the sheet to match with
     * @return The number of usages of the particular data driven storage in the given TestSteps
     */
    private static int getUsages(TestStep[] steps, String sheetId) {
        // A null sheetId or null step array counts as zero usages, which lets callers pass
        // optional step lists without checking them first.
        int usages = 0;

        // Firstly check if there are any TestSteps to open
        if (sheetId == null || steps == null) {
            return usages;
        }

        // Run through each step while scanning for usages
        for (TestStep step : steps) {
            /*
                Check if this step has a DataSheetReference
                -> Yes: count it when it references the given sheet id
                -> No: check for a TestStepGroup
             */
            if (step.dataSheetReference != null) {
                // A step that has a data sheet reference is counted at most once, and its test
                // step group is not searched, because the group branch is an else-if.
                if(sheetId.equals(step.dataSheetReference.dataSheetReferenceID)){
                    usages++;
                }
            } else if (step.testStepGroup != null) {
                // We have a TestStepGroup, which means we need to dive deeper into the TestSteps
                usages += getUsages(step.testStepGroup.testSteps, sheetId);

                // Check for if/else clauses
                if(step.testStepGroup.groupCondition != null
                    && step.testStepGroup.groupCondition.elseClause != null){
                    // Steps in the else clause count as well, so a sheet used only in the else
                    // branch is still reported.
                    usages += getUsages(step.testStepGroup.groupCondition.elseClause.testSteps, sheetId);
                }

                // The group's own condition counts as one extra usage when its type is "datasheet"
                // and it names this sheet. Example: such a group with one matching step inside and
                // one in the else clause gives 3.
                if(step.testStepGroup.groupCondition != null
                        && "datasheet".equals(step.testStepGroup.groupCondition.conditionType.value)
                        && sheetId.equals(step.testStepGroup.groupCondition.condition)){
                    usages++;
                }
            }
        }

        return usages;
    }

    /**
     * Lists the project tree as relative path strings for the client. Plain folders appear as
     * their path, and each item appears as folder/title.id.data-storage, so the hashid directory
     * is hidden. The base directory is created when missing, so a new project gets an empty list
     * instead of an error.
     */
    private static List<String> getAllModelPaths(Path basePath, int maxDepth) throws IOException {
        Path trashPath = basePath.resolve("trash");
        if (!Files.exists(basePath)) {
            Files.createDirectories(basePath);
        }
        return Files.walk(basePath, maxDepth)
                .filter(path -> !path.startsWith(trashPath))
                .filter(path -> !path.toString().endsWith(File.separator + "history"))
                .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                .filter(path -> !path.equals(basePath))
                .parallel()
                .flatMap(path -> {
                    // A directory that holds a data-driven-storage.json is an item directory; it
                    // is left out here because its JSON file produces the entry.
                    if (Files.isDirectory(path)) {
                        if (!Files.exists(path.resolve(controller.getFileName()))) {
                            String filePath = path.toString().replace(basePath.toString(), "");
                            return Stream.of(filePath);
                        }
                        return Stream.empty();
                    }
                    // Files other than item JSON files, for example stray files in a folder,
                    // produce no entry.
                    if (path.endsWith(controller.getFileName())) {
                        try {
                            DataDrivenStorage found = getModelFromDirectory(path);
                            String title = found.getTitle();
                            // Example with "/" as separator:
                            // base/folderA/k3x/data-driven-storage.json titled "Users" becomes
                            // "/folderA/k3x/data-driven-storage.json", then
                            // "/folderA/data-driven-storage.json", then
                            // "/folderA/Users.k3x.data-storage".
                            String filePath = path.toString().replace(basePath.toString(), "")
                                    .replace(File.separator + found.getId(), "")
                                    .replace("data-driven-storage.json", title)
                                    + "." + found.getId() + ".data-storage";
                            return Stream.of(filePath);
                        } catch (IOException e) {
                            LOG.error("Error reading data driven model from path: " + path, e);
                            return Stream.empty();
                        }
                    }
                    return Stream.empty();
                }).collect(Collectors.toList());
    }

    /**
     * Answers with {"listOfFiles": [...]} built by getAllModelPaths from the project base, using a
     * depth of 1000 that in practice covers the whole tree.
     */
    public static void getDirectoryStructure(RoutingContext routingContext) {
        int statusCode = 200;

        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");

        try {
            List<String> listOfFiles = DataDrivenStorageController.getAllModelPaths(controller.getWorkingDirectory(projectId, ""), 1000);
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
     * Utility method to get the model from the directory
     *
     * @param filePath Path used to find the json model
     * @return The model read from the json file
     * @throws IOException When the json file does not exist or cannot be read
     */
    private static DataDrivenStorage getModelFromDirectory(Path filePath) throws IOException {

        // Accepts either an item directory or the JSON file inside it, so callers may pass
        // whichever path they hold.
        if (!filePath.endsWith(controller.getFileName())) {
            filePath = filePath.resolve(controller.getFileName());
        }

        // A missing file is reported as an IOException, which readAllModels logs before skipping
        // the item.
        if (!Files.exists(filePath)) {
            throw new IOException(String.format("File not %s found", filePath.toString()));
        }

        DataDrivenStorage model = ObjectMapper.getMapper().readValue(
                Files.readAllBytes(filePath), DataDrivenStorage.class
        );

        // objectType is set after parsing, so it is present in the response even when the stored
        // JSON lacks it.
        model.setObjectType("DataDrivenStorage");
        return model;
    }

    /**
     * Resolves a title-based path such as "folderA/Users" to the item titled "Users" in folderA
     * and returns it. When no item has that title, or the folder is outside the project, it
     * answers 400.
     */
    public static void getModelByPath(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        try {
            String path = routingContext.request().getParam("path");
            String parentPath = "";
            // A path with no parent, such as "Users", leaves parentPath empty, so the search runs
            // in the project base.
            if(new File(path).getParent() != null)
                parentPath = new File(path).getParent();

            // Depth 2 from the folder reaches exactly folder/<id>/data-driven-storage.json, so
            // items in deeper subfolders are not matched. When several items share the title, the
            // first one the walk encounters wins.
            Optional<DataDrivenStorage> first = DataDrivenStorageController.getAllModelsInPath(
                    requireInWorkingDirectory(projectId, controller.getWorkingDirectory(projectId, parentPath)), 2)
                    .parallelStream()
                    .filter(sheet -> sheet.getTitle().equals(new File(path).getName()))
                    .findFirst();

            if (first.isPresent()) {
                DataDrivenStorage model = first.get();
                model.setObjectType("DataDrivenStorage");
                response = new JsonObject(Json.encode(model));
            } else {
                statusCode = 400;
                response = new ErrorResponse("", "Unable to move to find: " + path).getErrorResponse();
            }
        } catch (IOException e) {
            statusCode = 400;
            response = new ErrorResponse("", e.getMessage()).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Returns a List of all DataDrivenStorage objects in the specified directory
     *
     * @param path The specified directory to look for DataDrivenStorage objects
     * @param maxDepth The search depth used for finding objects
     * @return List of all DataDrivenStorage objects in the directory
     */
    private static List<DataDrivenStorage> getAllModelsInPath(Path path, int maxDepth) throws IOException {
        // Parses every data-driven-storage.json within maxDepth of path. Unreadable files become
        // null and are filtered out, so the list holds only parsed models, without objectType set.
        // The walk itself throws IOException when path does not exist.
        return Files.walk(path, maxDepth).filter(file -> file.endsWith("data-driven-storage.json"))
                .parallel()
                .map(file -> {
            try {
                return ObjectMapper.getMapper().readValue(
                        new String(Files.readAllBytes(file), StandardCharsets.UTF_8), DataDrivenStorage.class);
            } catch (IOException ex) {
                LOG.error("Error reading DataDrivenStorage from file: " + file, ex);
                return null;

            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static void createDirectory(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();

        String projectId = routingContext.request().headers().get("project-id");

        String name = request.getString("name");
        String directory = request.getString("directory");
        // A missing directory falls back to "/", so the new folder is created relative to the
        // project base.
        directory = directory != null ? directory : "/";

        try {
            // createDirectories also creates missing parent folders and does not fail when the
            // folder already exists.
            Path path = requireInWorkingDirectory(projectId, controller.getWorkingDirectory(projectId, directory.concat("/").concat(name)));
            Files.createDirectories(path);
            response.put("directory", directory);
            response.put("name", name);

        } catch (IOException noNewDirs) {
            String errorMessage = String.format("Unable to resolve path: '%s/%s'", directory, name);
            statusCode = 400;
            response = new ErrorResponse("0", errorMessage, request, noNewDirs).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Moves a folder, or the id directory of an item, into targetPath. The move is refused when
     * the target folder already holds an item titled, or a folder named, like the last segment of
     * originPath.
     */
    public static void move(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();

        String originPath = request.getString("originPath");
        String targetPath = request.getString("targetPath");

        String projectId = routingContext.request().headers().get("project-id");

        try {
            Path target = requireInWorkingDirectory(projectId, controller.getWorkingDirectory(projectId, targetPath));
            Path origin = requireInWorkingDirectory(projectId, controller.getWorkingDirectory(projectId, originPath));

            // Check if the title is not present in current search depth
            String oldTitle = Paths.get(originPath).getFileName().toString();
            // Both counts use the origin's last segment, which is a title for items and a folder
            // name for folders, so an item and a folder of the same name cannot share a target
            // folder.
            long countSameFiles = getAllModelsInPath(target, 2)
                    .stream()
                    .filter(sheet -> sheet.getTitle().equals(oldTitle))
                    .count();

            // Depth 1 lists only the direct children of target; the filter drops target itself,
            // which the walk also returns.
            long countSameDirectories = Files.walk(target, 1)
                    .filter(dir -> !dir.equals(target))
                    .filter(dir -> dir.getFileName().toString().equals(oldTitle))
                    .count();

            if ((countSameFiles + countSameDirectories) != 0) {
                throw new IOException("An item or folder with that name already exists in that directory");
            }

            // An item's client path ends in its title, not in a real directory, so it is not a
            // directory and falls through to the title lookup below.
            if (Files.isDirectory(origin)) {
                Files.move(origin, target.resolve(origin.getFileName()));
            } else {
                Optional<DataDrivenStorage> first = DataDrivenStorageController.getAllModelsInPath(origin.getParent(), 2)
                        .stream()
                        .filter(model1 -> model1.getTitle().equals(oldTitle))
                        .findFirst();

                if (!first.isPresent()) {
                    throw new IOException("No such file available");
                }

                DataDrivenStorage model = first.get();
                // Example: originPath "folderA/Users" for item id k3x moves workdir/folderA/k3x to
                // target/k3x, and the title stays unchanged inside its JSON.
                Path sheetPath = origin.getParent().resolve(model.getId());
                Files.move(sheetPath, target.resolve(sheetPath.getFileName()));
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
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String oldPath = request.getString("oldPath");
        String newPath = request.getString("newPath");

        try {
            // Both paths are checked against the project base before the move or the title lookup.
            Path oldLocation = requireInWorkingDirectory(projectId, controller.getWorkingDirectory(projectId, oldPath));
            Path newLocation = requireInWorkingDirectory(projectId, controller.getWorkingDirectory(projectId, newPath));
            // A folder is renamed on disk by moving it to newPath. An item keeps its id directory
            // and only the title in its JSON changes.
            if (Files.isDirectory(oldLocation)) {
                Files.move(oldLocation, newLocation);
            } else {
                String oldTitle = Paths.get(oldPath).getFileName().toString();
                String newTitle = Paths.get(newPath).getFileName().toString();
                Optional<DataDrivenStorage> first = DataDrivenStorageController.getAllModelsInPath(oldLocation.getParent(), 2)
                        .stream()
                        .filter(sheet -> sheet.getTitle().equals(oldTitle))
                        .findFirst();

                if (!first.isPresent()) {
                    throw new IOException("No such file available");
                }

                DataDrivenStorage newModel = first.get();
                // update checks that the new title is free in the item's folder; on a collision
                // the IOException surfaces here as the generic 400 message.
                newModel.setTitle(newTitle);
                DataDrivenStorageController.update(projectId, newModel);
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to rename file or folder", request, ioEx).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Copies an item into the same folder under the last segment of the title parameter and a new
     * id. When the path names a directory, or no item has the old title, nothing is written and
     * the response is still 200 with an empty body.
     */
    public static void duplicate(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String toDuplicate = routingContext.request().getParam("path");
        String title = routingContext.request().getParam("title");
        String projectId = routingContext.request().headers().get("project-id");

        try {
            Path duplicateSource = requireInWorkingDirectory(projectId, controller.getWorkingDirectory(projectId, toDuplicate));
            if (!Files.isDirectory(duplicateSource)) {
                String oldTitle = Paths.get(toDuplicate).getFileName().toString();
                String newTitle = Paths.get(title).getFileName().toString();
                Optional<DataDrivenStorage> first = DataDrivenStorageController.getAllModelsInPath(duplicateSource.getParent(), 2)
                        .stream()
                        .filter(sheet -> sheet.getTitle().equals(oldTitle))
                        .findFirst();

                if (first.isPresent()) {
                    DataDrivenStorage duplicate = first.get();
                    duplicate.setTitle(newTitle);
                    // A fresh hashid gives the copy its own directory, so the original's JSON file
                    // is not overwritten.
                    duplicate.setId(hashids.encode(System.currentTimeMillis()));

                    String[] paths = toDuplicate.split("/");
                    int sizeOfLastPath = paths[paths.length - 1].length();
                    // Example: toDuplicate "folderA/Users" gives parentsPath "folderA/", and with
                    // id "p7q" newPath becomes "folderA/p7q"; a path without "/" gives just the
                    // id.
                    String parentsPath = toDuplicate.substring(0, toDuplicate.length() - sizeOfLastPath);
                    String newPath = parentsPath + duplicate.getId();

                    Path sheetPath = requireInWorkingDirectory(projectId, controller.getWorkingDirectory(projectId, newPath));
                    Files.createDirectories(sheetPath);
                    Path sheetFile = sheetPath.resolve(controller.getFileName());

                    BufferedWriter writer = Files.newBufferedWriter(sheetFile, StandardCharsets.UTF_8);
                    writer.write(Json.encodePrettily(duplicate));
                    writer.close();
                }
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to move to duplicate: " + toDuplicate, null, ioEx).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Moves an item or folder into the project's trash directory, under a name made of the id and
     * the current time in milliseconds, so repeated deletes of the same id do not collide.
     */
    public static void moveToTrash(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String toDelete = routingContext.request().getParam("path");
        String id = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");

        Path root = controller.getWorkingDirectory(projectId, "");
        Path trashDirectory = root.resolve("trash");

        try {
            // The last segment of the client path is dropped; for an item it is the title, and the
            // real directory is then selected by id.
            Path toDeletePath = controller.getWorkingDirectory(projectId, toDelete).getParent();
            // When the client sends "undefined" as id, the parent of the given path is moved as it
            // is, and the trash entry is named "undefined-" plus the time.
            if (!id.equals("undefined")) {
                toDeletePath = toDeletePath.resolve(id);
            }
            toDeletePath = requireInWorkingDirectory(projectId, toDeletePath);
            Path trashTarget = requireInWorkingDirectory(projectId, trashDirectory.resolve(id + "-" + System.currentTimeMillis()));
            // Both paths are checked before the trash directory is created, so a rejected request
            // creates nothing.
            if (!Files.exists(trashDirectory)) {
                Files.createDirectories(trashDirectory);
            }
            // Files.move fails when the source does not exist or the target name is taken; both
            // cases answer 400.
            Files.move(toDeletePath, trashTarget);
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to move to trash: " + toDelete, null, ioEx).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Rejects a null path or any path whose normalized absolute form is not inside the project
     * base, and returns the path as given. Path.startsWith compares name elements, so /w/p1-other
     * is not inside /w/p1, and /w/p1/a/../../p2 normalizes to /w/p2 and is rejected.
     */
    private static Path requireInWorkingDirectory(String projectId, Path path) throws IOException {
        Path base = controller.getWorkingDirectory(projectId, "").toAbsolutePath().normalize();
        if (path == null || !path.toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("Path is outside the working directory");
        }
        return path;
    }

}
