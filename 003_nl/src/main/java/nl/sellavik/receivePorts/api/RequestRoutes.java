/*
 * Serves HTTP handlers and static helpers that store API request models as JSON files, one
 * request.json per folder under a project's apis/requests directory. Every path is built by
 * getWorkingDirectory, which looks up the project location from the workspace and rejects ids that
 * escape that folder. Reads parse files through getModel, which fills described options, and
 * writes serialize the model back to the same file. Deleting moves a request folder into a sibling
 * trash folder, then strips steps that call the request from the test cases, step definitions and
 * page actions that getRequestUsages finds. Listing code skips the trash folder and any history
 * folders.
 */
package nl.sellavik.receivePorts.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.JsonMappingException;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.StorableObjectModel;
import josf.model.apiModelling.Request;
import josf.model.base.TraditionalTestCase;
import josf.model.gherkin.StepDefinition;
import josf.model.pageObjects.AllowedOption;
import josf.model.pageObjects.ItemUsage;
import josf.model.pageObjects.PageActionVariable;
import josf.model.pageObjects.PageActionVariableReference;
import josf.model.pageObjects.PageObjectModel;
import josf.model.testStep.TestStep;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.StringUtils;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.StepDefinitionController;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import org.hashids.Hashids;

import webApp.Starter;

public class RequestRoutes {
    /**
     * Builds short request ids from the current time in milliseconds. It is also used to suffix
     * trash folder names when a name is already taken.
     */
    private static Hashids hashids = new Hashids("request", 3, "acefghkopqrstxy123456789");
    /**
     * Name of the file holding each request inside its own id folder.
     */
    private static String fileName = "request.json";
    private static Logger LOG = Logger.getLogger(RequestRoutes.class.getName());
    
    /**
     * Parses raw JSON into a Request. For each variable that has allowed options but an empty
     * described list, it adds one AllowedOption per allowed value. For example, allowed options
     * "GET" and "POST" with an empty described list yield two described entries, and a non-empty
     * described list is left alone. Jackson exceptions reach the caller unchanged.
     */
    private static Request getModel(String raw) throws JsonProcessingException, JsonMappingException {
        Request model = ObjectMapper.getMapper().readValue(raw, Request.class);
        if (model.getVariableList() != null) {
            model.getVariableList().forEach((vars) -> {        
                if (vars.getAllowedOptions() != null && vars.getAllowedOptions().size() > 0 && vars.getDescribedOptions().size() == 0) {
                    vars.getAllowedOptions().stream().forEach((v) -> {
                        vars.getDescribedOptions().add(new AllowedOption(v));
                    });
                }
            });
        }
        return model;
    }

    /**
     * Handler that stores the posted body through the shared createOrUpdate path.
     */
    public static void create(RoutingContext routingContext) {
        createOrUpdate(routingContext, true);
    }

    public static void update(RoutingContext routingContext) {
        createOrUpdate(routingContext, false);
    }

    /**
     * Handler returning the stored request.json for the id path parameter, in the project named by
     * the project-id header. Blank ids, ids outside the requests folder, missing folders and read
     * errors all end as a 422 error body. The file is returned as plain JSON without going through
     * getModel, so described options are not filled here.
     */
    public static void read(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String resourceId = routingContext.request().getParam("id");
        JsonObject response;
        try {
            if (StringUtils.IsNullBlankOrEmtpy(resourceId)) {
                throw new java.lang.IllegalArgumentException("Provide a request ID to retrieve");
            }
            var workingDirectory = getWorkingDirectory(projectId, resourceId);
            if (Files.exists(workingDirectory)) {
                var resourceFile = workingDirectory.resolve(fileName);
                // If the folder exists but has no file, readAllBytes throws and the same 422
                // branch is taken.
                response = new JsonObject(new String(Files.readAllBytes(resourceFile)));
            } else {
                throw new java.lang.IllegalArgumentException("Unable to find request with ID `" + resourceId + "`");
            }
        } catch (IOException | IllegalArgumentException e) {
            response = new ErrorResponse("1", "Error reading request file", resourceId, e).getErrorResponse();
            statusCode = 422;
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Handler returning every request in the project as a JSON array with status 200. Files that
     * fail to read only shrink the list.
     */
    public static void readAllV3(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModelsV3(projectId)));
    }

    /**
     * Walks the whole requests tree, not only its direct subfolders, and parses every regular file
     * it finds as a Request. Paths under the trash folder, folders named history and files inside
     * them are skipped. A file that cannot be read or parsed is logged and left out. If the walk
     * itself fails, the result is an empty list.
     */
    public static List<Request> readAllModelsV3(String projectId ) {  
        // An empty id makes getWorkingDirectory return the requests root itself.
        var root = getWorkingDirectory(projectId, "");
        var trashPath = root.resolve("trash");
        
        try (var stream = Files.walk(root)) {
            List<Request> result = stream
                .filter(path -> !path.toString().endsWith( File.separator + "history" ))
                .filter(path -> !path.startsWith(trashPath))
                .filter(path -> !path.toString().contains(File.separator + "history" + File.separator ))
                .filter(path -> !Files.isDirectory(path)).flatMap(modelPath -> {

                    try {
                        Request model = getModel(new String(Files.readAllBytes(modelPath), StandardCharsets.UTF_8));

                        return Stream.of(model);
                    } catch (StreamReadException e) {
                        LOG.error(e);
                    } catch (DatabindException e) {
                        LOG.error(e);
                    } catch (IOException e) {
                        LOG.error(e);
                    }

                    return Stream.empty();
                }).collect(Collectors.toList());
            
            return result;
        } catch( IOException readError ) {
            return Collections.emptyList();
        }        
    }

    /**
     * Finds a request by id anywhere under the requests root, outside trash and history, as the
     * request.json whose parent folder is named requestId, and parses it through getModel. When no
     * such file exists or it cannot be read or parsed, the error is logged and null is returned.
     */
    public static Request read(String projectId, String requestId) {

        try {
            var basePath = getWorkingDirectory(projectId, "");
            var trashPath = basePath.resolve( "trash" );
            try (var walk = Files.walk( basePath )) {
               var foundHost = walk.filter( path -> ! path.startsWith(trashPath) && !path.toString().endsWith( File.separator + "history" ))
                                            .filter(path -> !path.toString().contains(File.separator + "history" + File.separator ))
                                            .filter( path -> ! path.equals( basePath )  )
                                            .filter( path -> path.endsWith( fileName ))
                                            .filter( path -> path.getParent().getFileName().toString().equals( requestId ) )
                                            .parallel()
                                            .findFirst();
               
            // A missing match becomes an IOException so it shares the not-found branch below.
            return getModel(new String(Files.readAllBytes(foundHost.orElseThrow(IOException::new)), StandardCharsets.UTF_8));
            }
        } catch( IOException hostNotFound ) {
            LOG.error(hostNotFound);            
            return null;
        }
    }

    /**
     * Handler listing the requests whose resource id equals the id path parameter, wrapped under a
     * "requests" key. A blank id gives 422.
     */
    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        var resourceId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");

        JsonObject response;
        try {
            if (StringUtils.IsNullBlankOrEmtpy(resourceId)) {
                throw new java.lang.IllegalArgumentException("Provide a resource ID to retrieve");
            }

            var allRequests = getRequests(projectId, resourceId);

            response = new JsonObject();
            response.put("requests", allRequests);

        } catch (java.lang.IllegalArgumentException e) {
            response = new ErrorResponse("1", "Error reading request file", resourceId, e).getErrorResponse();
            statusCode = 422;
        }
        routingContext.response()
        .setStatusCode(statusCode)
        .putHeader("content-type", "application/json; charset=utf-8")
        .end(Json.encodePrettily(response));
    }

    /**
     * Reads request.json from each direct subfolder of the requests root except trash, then keeps
     * only requests whose apiResourceId equals resourceId. Folders whose file is missing or
     * unparsable are logged and skipped. Unlike readAllModelsV3, it looks only one level deep. If
     * the root cannot be listed, listFiles returns null and the result is empty.
     */
    private static List<Request> getRequests(String projectId, String resourceId) {
        List<Request> allRequests = new ArrayList<>();
        var workingDirectory = getWorkingDirectory(projectId, "");
        File[] directories = workingDirectory.toFile().listFiles(File::isDirectory);
        if (directories != null) {
            for (File directory : directories) {
                if (!directory.getName().equals("trash")) {
                    // Parse errors are caught here too, because Jackson's JsonProcessingException
                    // extends IOException.
                    try {
                        byte[] encoded = Files.readAllBytes(directory.toPath().resolve(fileName));
                        Request apiRequest = getModel(new String(encoded, StandardCharsets.UTF_8));
                        allRequests.add(apiRequest);
                    } catch (IOException readError) {
                        LOG.error( directory.toPath(), readError );
                    }
                }
            }
        }
    
        // Filtering happens after all files are loaded. It calls equals on each loaded request's
        // apiResourceId, so that field is expected to be set on every stored request.
        allRequests = allRequests.stream()
                                 .filter(request -> request.apiResourceId.equals(resourceId))
                                 .collect(Collectors.toList());

        return allRequests;
    }

    /**
     * Handler returning the requests of the resourceId path parameter as summary models with id,
     * title, description and type "request". If serialization fails, the status becomes 422 and
     * the body stays empty.
     */
    public static void readStorableObjectRequests(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String resourceId = routingContext.request().getParam("resourceId");

        // The mapping is lazy and only runs when collect is called inside the try.
        var resources = getRequests(projectId, resourceId).stream().parallel()
            .map((Request request) -> {
                var model = new StorableObjectModel();
                model.setId(request.id);
                model.setTitle(request.title);
                model.setDescription(request.description);
                model.setObjectType("request");

                return model;
            });

        Buffer response = Buffer.buffer();

        try {
            response.appendString(ObjectMapper.getMapper().writeValueAsString(resources.collect(Collectors.toList())));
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
     * Handler that moves the request in the path to trash and strips its uses. Any IO or
     * invalid-id failure gives 400 with the exception message.
     */
    public static void delete(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
 
        var projectId = routingContext.request().headers().get("project-id");
        var id = routingContext.request().getParam("id");

        try {
            deleteRequest(projectId, id);
            response.put("status", "OK");
        } catch (IOException | IllegalArgumentException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("0", ioEx.getMessage()).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Builds apis/requests/<id> under the project location. The normalized target must lie under
     * the normalized base, and a non-empty id must not normalize back to the base. For example,
     * "abc" passes, "../x" leaves the base and "abc/.." equals it, so the last two throw. An empty
     * id returns the base folder. The joined path is returned, not the normalized one.
     */
    private static Path getWorkingDirectory( String projectId, String id ) {
        var location = Starter.getWorkspace().getProject(projectId).getLocation();
        var base = Paths.get(location, "apis", "requests").toAbsolutePath().normalize();
        var target = Paths.get(location, "apis", "requests", id).toAbsolutePath().normalize();
        if (!target.startsWith(base) || (!id.isEmpty() && target.equals(base))) {
            throw new java.lang.IllegalArgumentException("Invalid request ID `" + id + "`");
        }
        return Paths.get(location, "apis", "requests", id);
    }

    /**
     * Parses the body through getModel and requires a non-blank apiResourceId. A request with no
     * id gets a new time-based id. The method then creates the folder and overwrites request.json
     * with the model's JSON, which is also sent back. An existing id is kept, so posting a known
     * id replaces that request. Parse, IO and id errors yield 422 with the original body inside
     * the error.
     */
    private static void createOrUpdate(RoutingContext routingContext, boolean create) {
        int statusCode = 200;

        String projectId = routingContext.request().headers().get("project-id");

        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();

        try {
            Request theRequest = getModel( request.toString() );

            if (!StringUtils.IsNullBlankOrEmtpy(theRequest.apiResourceId)) {
                if (theRequest.id == null) {
                    // The id is set before the path is built, so the folder name matches the
                    // stored id.
                    theRequest.id = hashids.encode(System.currentTimeMillis());
                }
                var workingDirectory = getWorkingDirectory(projectId, theRequest.id);
                Files.createDirectories(workingDirectory);

                var resourceFile = workingDirectory.resolve(fileName);

                // The response is built from the model, so it includes a generated id and any
                // filled described options.
                response = new JsonObject(Json.encode(theRequest));

                BufferedWriter writer = Files.newBufferedWriter(resourceFile, StandardCharsets.UTF_8);
                writer.write(response.toString());
                writer.close();
            } else {
                throw new java.lang.IllegalArgumentException("Unable to create a path without a resource file.");
            }
        } catch (IOException | IllegalArgumentException e) {
            response = new ErrorResponse("1", "Resource file request incorrect", request, e).getErrorResponse();
            statusCode = 422;
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Moves the request folder into the trash folder beside it, at apis/requests/trash/<id>. If
     * that name is taken, a time-based suffix is added. It then loads all page objects, test cases
     * and step definitions. Each place getRequestUsages reports is reloaded, stripped of steps
     * calling this request and saved. A failure on one usage is logged and the others continue. A
     * failed move throws before any reference is touched.
     */
    private static void deleteRequest(String projectId, String requestId) throws IOException {
        var from = getWorkingDirectory(projectId, requestId);
        var to = from.resolve("../trash").resolve(requestId);

        Files.createDirectories(from.resolve("../trash"));
        if (Files.exists(to)) {
            to = from.resolve("../trash").resolve(requestId + "-" + hashids.encode(System.currentTimeMillis()));
        }

        Files.move(from, to);

        List<PageObjectModel> pageObjectModels = PageObjectController.readAllModels(projectId);
        List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
        List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);

        getRequestUsages(requestId, pageObjectModels, testCases, stepDefinitions)
                .stream()
                .forEach((usage) -> {
                    // The case labels match the type strings produced by getRequestUsages, and
                    // other types are ignored.
                    switch (usage.getType()) {
                        case "test case":
                            try {
                                var testcase = TraditionalTestCaseRoutes.readById(projectId, usage.getId());
                                testcase.steps = removeStepFromStepList(requestId, testcase.steps);
                                TraditionalTestCaseRoutes.update(testcase, projectId);
                            } catch (Exception e) {
                                LOG.error(e);
                            }
                            break;
                        case "step definition":
                            try {
                                var stepDefinition = StepDefinitionController.read(projectId, usage.getId());
                                stepDefinition.gluecode.teststeps = removeStepFromStepList(requestId, stepDefinition.gluecode.teststeps);
                                StepDefinitionController.update(projectId, stepDefinition);
                            } catch (Exception e) {
                                LOG.error(e);
                            }
                            break;
                        case "page action":
                            try {
                                // A page action usage carries the page object's id, so every
                                // action of that page object is cleaned, not only the one counted.
                                var pom = PageObjectController.read(projectId, usage.getId());
                                pom.getActionList()
                                .stream()
                                .forEach((action) -> {
                                    // Page actions hold a list, so their steps are turned into an
                                    // array for the helper and back.
                                    action.setSteps(Arrays.asList(removeStepFromStepList(requestId, action.getSteps().toArray(new TestStep[0]))));
                                });
                                PageObjectController.update(projectId, pom);
                            } catch (Exception e) {
                                LOG.error(e);
                            }
                            break;
                        default:
                            break;
                    }
                });
    }

    /**
     * Returns a new array without the steps whose API action targets requestId. It then recurses
     * into each remaining step's group and replaces that group's steps. The reference is swapped
     * on every removal, so each removal works on the array left by the previous one. For example,
     * steps [A(req), B, C(req)] become [B].
     */
    private static TestStep[] removeStepFromStepList(String requestId, TestStep[] testSteps) {
        AtomicReference<TestStep[]> reference = new AtomicReference<>(testSteps);
        Arrays.stream(reference.get())
            .filter(step -> step.apiAction != null && step.apiAction.requestId.equals(requestId))
            .forEach((apiAction) -> {
                List<TestStep> stepList = new ArrayList<>(Arrays.asList(reference.get()));
                int index = stepList.indexOf(apiAction);
                stepList.remove(index);
                reference.set(stepList.toArray(new TestStep[0]));
            });
    
        Arrays.stream(reference.get())
                .filter(step -> step.testStepGroup != null)
                .forEach(step -> step.testStepGroup.testSteps = removeStepFromStepList(requestId, step.testStepGroup.testSteps));
        return reference.get();
    }

    /**
     * Package-level helper that deletes every request linked to a resource, one at a time. A
     * failure is logged and the loop moves on.
     */
    static void deleteByResource(String projectId, String resourceId) {
        List<Request> requests = getRequests(projectId, resourceId);
        requests.forEach((request) -> {
            try {
                deleteRequest(projectId, request.id);
            } catch (IOException fileExists) {
                LOG.error("Error during deleting request.", fileExists );
            }
        });
    }

    /**
     * Public wrapper around getRequests for other route classes.
     */
    public static List<Request> getRequestsFromResource (String projectId, String resourceId) {
        return getRequests(projectId, resourceId);
    }

    /**
     * Gives the passed request a fresh time-based id and the new resource id, changing the
     * caller's object, then writes it into its own folder. Write errors are logged, not thrown, so
     * the caller gets no signal of failure.
     */
    public static void duplicate(String projectId, Request request, String resourceId) {
        request.id = hashids.encode(System.currentTimeMillis());
        request.apiResourceId = resourceId;
        var workingDirectory = getWorkingDirectory(projectId, request.id);

        try {
            Files.createDirectories(workingDirectory);

            var resourceFile = workingDirectory.resolve(fileName);

            BufferedWriter writer = Files.newBufferedWriter(resourceFile, StandardCharsets.UTF_8);
            writer.write(ObjectMapper.getMapper().writeValueAsString(request));
            writer.close();
        } catch (IOException e) {
            LOG.error("Error duplicating request.", e);
        }
    }

    /**
     * Handler returning, as a JSON array with status 200, the test cases, step definitions and
     * page actions that use the request in the path, with their counts.
     */
    public static void getRequestReferences(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().headers().get("project-id");
        String id = routingContext.request().getParam("id");

        List<PageObjectModel> pageObjectModels = PageObjectController.readAllModels(projectId);
        List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
        List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);

        List<ItemUsage> requestUsages = getRequestUsages(id, pageObjectModels, testCases, stepDefinitions);
        response.appendBytes(Json.encode(requestUsages).getBytes());

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Handler that takes a JSON array of variables removed from the request. It deletes references
     * with the same id from API actions calling this request in page actions, test cases and step
     * definitions. Only top-level steps are searched, not steps inside groups. A model is saved
     * only when something was removed from it. The response is always 200 with an empty body, even
     * when the array cannot be parsed.
     */
    public static void removeVariableInReferredObjects(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String requestId = routingContext.request().getParam("id");

        try {
            PageActionVariable[] removedVariables = ObjectMapper.getMapper().readValue(routingContext.body().asString(), PageActionVariable[].class);
            Arrays.asList(removedVariables)
                .forEach((pageActionVariable) -> {
                    // All models are reloaded for each removed variable, so each pass starts from
                    // what the previous pass saved.
                    List<PageObjectModel> pageObjectModels = PageObjectController.readAllModels(projectId);
                    List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
                    List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);

                    //Update page objects
                    pageObjectModels.forEach((pageObjectModel) -> {
                        // An AtomicBoolean lets the lambdas record a change, because locals
                        // captured by lambdas must be effectively final.
                        AtomicBoolean modelChanged = new AtomicBoolean(false);
                        pageObjectModel.getActionList().forEach((pageAction) -> {
                            pageAction.getSteps().stream()
                                    .filter((step) -> step.apiAction != null)
                                    .filter((step) -> requestId.equals(step.apiAction.requestId))
                                    .forEach((step) -> {
                                        List<PageActionVariableReference> removeThese = new ArrayList<>();

                                        step.apiAction.getVariables().forEach((variable) -> {
                                            if (variable.getId().equals(pageActionVariable.getId())) {
                                                removeThese.add(variable);
                                                modelChanged.set(true);
                                            }
                                        });

                                        // Matches are collected first and removed afterwards,
                                        // since removing inside forEach on the same list would
                                        // change it during iteration.
                                        step.apiAction.getVariables().removeAll(removeThese);
                                    });
                        });

                        if (modelChanged.get()) {
                            try {
                                PageObjectController.update(projectId, pageObjectModel);
                            } catch (IOException e) {
                                LOG.error("Error updating page object model during variable removing.", e);
                            }
                        }
                    });

                    //Update test cases
                    testCases.forEach((testCase) -> {
                        AtomicBoolean modelChanged = new AtomicBoolean(false);
                        Arrays.stream(testCase.steps).filter((step) -> step.apiAction != null)
                                .filter((step) -> requestId.equals(step.apiAction.requestId))
                                .forEach((step) -> {
                                    List<PageActionVariableReference> removeThese = new ArrayList<>();

                                    step.apiAction.getVariables().forEach((variable) -> {
                                        if (variable.getId().equals(pageActionVariable.getId())) {
                                            removeThese.add(variable);
                                            modelChanged.set(true);
                                        }
                                    });

                                    step.apiAction.getVariables().removeAll(removeThese);
                                });
                        if (modelChanged.get()) {
                            try {
                                TraditionalTestCaseRoutes.update(testCase, projectId);
                            } catch (IOException e) {
                                LOG.error("Error updating test case model during variable removing.", e);
                            }
                        }
                    });

                    //Update step definitions
                    stepDefinitions.forEach((stepDefinition) -> {
                        AtomicBoolean modelChanged = new AtomicBoolean(false);
                        Arrays.stream(stepDefinition.gluecode.teststeps)
                                .filter((step) -> step.apiAction != null)
                                .filter((step) -> requestId.equals(step.apiAction.requestId))
                                .forEach((step) -> {
                                    List<PageActionVariableReference> removeThese = new ArrayList<>();

                                    step.apiAction.getVariables().forEach((variable) -> {
                                        if (variable.getId().equals(pageActionVariable.getId())) {
                                            removeThese.add(variable);
                                            modelChanged.set(true);
                                        }
                                    });

                                    step.apiAction.getVariables().removeAll(removeThese);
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

        routingContext.response()
            .setStatusCode(statusCode)
            .end();
    }

    /**
     * Builds one ItemUsage for each test case, step definition and page action that calls
     * requestId at least once, with the count. Test cases count their steps plus any
     * post-condition steps. A step definition is labelled with its keyword and text. A page action
     * entry carries its page object's id and its own title, so one page object can appear several
     * times. A NullPointerException while scanning a test case is logged and that test case is
     * skipped.
     */
    public static List<ItemUsage> getRequestUsages(String requestId,
            List<PageObjectModel> pageObjectModels,
            List<TraditionalTestCase> testCases,
            List<StepDefinition> stepDefinitions) {
        List<ItemUsage> allUsages = new ArrayList<>();
        testCases.forEach((testCase) -> {
            try {
                AtomicInteger usageInTestCase = new AtomicInteger();
                usageInTestCase.addAndGet(getUsages(testCase.steps, requestId));
                if (testCase.postCondition != null && testCase.postCondition.steps != null) {
                    usageInTestCase.addAndGet(getUsages(testCase.postCondition.steps, requestId));
                }
                if (usageInTestCase.get() > 0) {
                    ItemUsage usage = new ItemUsage("test case", testCase.id, testCase.title,
                            Long.valueOf(usageInTestCase.longValue()));

                    allUsages.add(usage);
                }
            } catch (NullPointerException e) {
                LOG.error("Nullpointer has occured in request usages: " + e);
            }
        });

        stepDefinitions.forEach((stepDefinition) -> {
            AtomicInteger usageInStepDefs = new AtomicInteger();
            usageInStepDefs.addAndGet(getUsages(stepDefinition.gluecode.teststeps, requestId));
            if (usageInStepDefs.get() > 0) {
                ItemUsage usage = new ItemUsage("step definition", stepDefinition.id,
                        stepDefinition.keyword + " " + stepDefinition.text, Long.valueOf(usageInStepDefs.longValue()));
                allUsages.add(usage);
            }
        });

        pageObjectModels.forEach((pageObjectModel) -> {
            pageObjectModel.getActionList().forEach((pageAction) -> {
                AtomicInteger usagesInPageAction = new AtomicInteger();
                if (pageAction.getSteps() != null) {
                    usagesInPageAction.addAndGet(getUsages(pageAction.getSteps().toArray(new TestStep[0]), requestId));
                    if (usagesInPageAction.get() > 0) {
                        ItemUsage usage = new ItemUsage("page action", pageObjectModel.getId(),
                                pageAction.getTitle(), Long.valueOf(usagesInPageAction.longValue()));
                        allUsages.add(usage);
                    }
                }
            });
        });

        return allUsages;
    }

    /**
     * Counts steps whose API action targets requestId, descending into groups and their else
     * clauses. A step that has an API action is not also searched for a group. A null id or a null
     * array gives 0. For example, [A(req), group{B(req), else{C(req)}}] counts 3.
     */
    private static int getUsages(TestStep steps[], String requestId) {
        int usages = 0;

        if (requestId != null && steps != null) {
            for (TestStep step : steps) {
                if (step.apiAction != null) {
                    if (requestId != null && requestId.equals(step.apiAction.requestId)) {
                        usages++;
                    }
                } else if (step.testStepGroup != null) {
                    usages += getUsages(step.testStepGroup.testSteps, requestId);
                    if (step.testStepGroup.groupCondition != null
                            && step.testStepGroup.groupCondition.elseClause != null) {
                        usages += getUsages(step.testStepGroup.groupCondition.elseClause.testSteps, requestId);
                    }
                }
            }
        }
        return usages;
    }

    /**
     * Serializes the model and overwrites request.json in the request's existing folder. The
     * folder is not created, so the request must already be stored. IO and serialization errors
     * reach the caller, and try-with-resources closes the writer in every case.
     */
    public static void update( String projectId, Request requestModel ) throws IOException {

        var workingDirectory = getWorkingDirectory(projectId, requestModel.id);

        var resourceFile = workingDirectory.resolve(fileName);

        String raw = ObjectMapper.getMapper().writeValueAsString(requestModel);
        
        try( BufferedWriter writer = Files.newBufferedWriter(resourceFile, StandardCharsets.UTF_8) ) {    
            writer.write(raw);
        }
    }
}
