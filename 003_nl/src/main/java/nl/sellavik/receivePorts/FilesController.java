/*
 * Manages a project's "file-repository" folder over HTTP: uploading, listing, deleting, moving,
 * renaming and copying files, and creating folders. It also finds and rewrites references to the
 * stored files. Every handler locates the folder with getWorkingDirectory from the "project-id"
 * header and passes any client path through requireInside before touching the disk. A reference is
 * the string "${getProjectPath()}/file-repository" followed by the repository-relative path. usage
 * counts these references, and rename rewrites them, in test cases, step definitions, page actions
 * and multipart API request bodies. countReferences and updateStepData walk steps and their nested
 * groups with the same order of checks.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import josf.model.pageObjects.ItemUsage;
import josf.model.testStep.TestStep;
import josf.util.Logger;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.FileModel;
import nl.sellavik.receivePorts.api.ApiHostController;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import webApp.Starter;

/**
 * Controller class to manage the files that should be created for an api request, i.e. files that may be used to be send via a request
 */
public class FilesController {

    private FilesController() {
    }

    /**
     * Shared by all handlers; several of them only log an IOException and answer with a bare
     * status code.
     */
    private static Logger LOG = Logger.getLogger(FilesController.class.getName());

    /**
     * Upload
     *
     * @param routingContext handling the request
     */
    public static void create(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        // With an empty id, getWorkingDirectory returns the repository root, which serves both as
        // the folder to create and as the base for the containment check.
        Path basePath = getWorkingDirectory(projectId, "");
        String targetDirectory = routingContext.request().getParam("path");
        // A failure to create the root is only logged and does not change the status by itself.
        if (!Files.exists(basePath)) {
            try {
                Files.createDirectories(basePath);
            } catch (IOException e) {
                LOG.error(e);
            }
        }
        // Each upload is handled on its own; one failure sets 417 for the whole response, but the
        // remaining files are still moved.
        for (FileUpload uploadedFile : routingContext.fileUploads()) {
            try {
                Path uploadPath = Paths.get(uploadedFile.uploadedFileName());
                // The target is the client file name under the "path" folder; for example, path
                // "data" and file "a.csv" become "file-repository/data/a.csv". That folder must
                // already exist, or the move fails and the status becomes 417.
                Path target = Files.move(uploadPath, requireInside(basePath, Paths.get(basePath.toString(), targetDirectory, uploadedFile.fileName())));
                // Stored files are marked read-only; deleteDirectory later makes each entry
                // writable again before removing it.
                target.toFile().setReadOnly();
                target.toFile().setWritable(false);
                target.toFile().setExecutable(false);
            } catch (IOException e) {
                statusCode = 417;
                LOG.error(e);
            }
        }
        routingContext.response().setStatusCode(statusCode).end();
    }

    /**
     * Lists every file of the repository, in sub folders too, with its path as a reference
     * relative to the project ("${getProjectPath()}/file-repository/...").
     */
    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        Path basePath = getWorkingDirectory(projectId, "");
        List<FileModel> files = new ArrayList<>();
        if (Files.exists(basePath)) {
            // Files.walk also yields the root and its folders, so only regular files are kept;
            // try-with-resources closes the stream.
            try (Stream<Path> paths = Files.walk(basePath)) {
                paths.filter(Files::isRegularFile)
                        .forEach(file -> files.add(new FileModel(file.toFile(), basePath.getParent())));
            } catch (IOException e) {
                statusCode = 400;
                LOG.error(e);
            }
        }
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(files));
    }

    /**
     * Recursively deletes a file or directory, making each entry writable first
     *
     * @param directory file or directory to delete
     */
    private static void deleteDirectory(File directory) {
        directory.setWritable(true);
        if (directory.isDirectory()) {
            // listFiles returns null when a directory cannot be read; that case is skipped, but
            // deleting the directory itself is still tried.
            File[] children = directory.listFiles();
            if (children != null)
                for (File child : children)
                    deleteDirectory(child);
        }
        // Children are removed first because a non-empty directory cannot be deleted; a failed
        // delete is only logged and never reaches the response status.
        if (directory.delete())
            LOG.info(directory + " is deleted");
        else
            LOG.error(directory + " directory not deleted");
    }

    /**
     * Deletes a file, or a folder with everything below it, given by the "path" query parameter
     * relative to the repository.
     */
    public static void delete(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        Path basePath = getWorkingDirectory(projectId, "");
        String targetDirectory = routingContext.request().getParam("path");
        try {
            // Only a path that resolves outside the repository gives 400; a path that does not
            // exist just logs a failed delete, and the response stays 200.
            File toDelete = requireInside(basePath, Paths.get(basePath.toString(), targetDirectory)).toFile();
            deleteDirectory(toDelete);
        } catch (IOException e) {
            statusCode = 400;
            LOG.error(e);
        }
        routingContext.response().setStatusCode(statusCode).end();
    }

    /**
     * Lists the test cases, step definitions, page actions and API requests that refer to the file
     * given by the query parameter "path" (relative to the repository, e.g. "/data/a.csv"), in the
     * same way rename rewrites those references.
     */
    public static void usage(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String path = routingContext.request().getParam("path");
        // Built by plain concatenation, so "path" must start with "/" to match; for example,
        // "/data/a.csv" gives "${getProjectPath()}/file-repository/data/a.csv".
        String reference = "${getProjectPath()}/file-repository" + path;
        List<ItemUsage> usages = new ArrayList<>();

        // Each test case that refers to the file appears once, with the number of its matching
        // steps; cases with no match are left out.
        TraditionalTestCaseRoutes.readAll(projectId).forEach(testCase -> {
            long count = countReferences(testCase.steps, reference);
            if (count > 0)
                usages.add(new ItemUsage("test case", testCase.id, testCase.title, count));
        });
        StepDefinitionController.readAllModels(projectId).forEach(stepDefinition -> {
            long count = countReferences(stepDefinition.gluecode.teststeps, reference);
            if (count > 0)
                usages.add(new ItemUsage("step definition", stepDefinition.id, stepDefinition.keyword + " " + stepDefinition.text, count));
        });
        // Entries are made per page action but carry the id of their page object, so several
        // entries can share one id.
        PageObjectController.readAllModels(projectId).forEach(pageObjectModel -> pageObjectModel.getActionList().forEach(pageAction -> {
            long count = countReferences(pageAction.getSteps().toArray(new TestStep[0]), reference);
            if (count > 0)
                usages.add(new ItemUsage("page action", pageObjectModel.getId(), pageAction.getTitle(), count));
        }));
        // A request counts only when its body is multipart and its content equals the reference
        // exactly, and then always with count 1.
        ApiHostController.readAllModels(projectId).forEach(host ->
                ResourceRoutes.getResourcesFromHost(projectId, host.getId()).forEach(resource ->
                        RequestRoutes.getRequestsFromResource(projectId, resource.id).forEach(requestModel -> {
                            if (requestModel != null
                                    && requestModel.body != null
                                    && requestModel.body.contentType != null
                                    && requestModel.body.contentType.startsWith("multipart/")
                                    && reference.equals(requestModel.body.content)) {
                                usages.add(new ItemUsage("request", requestModel.id, requestModel.title, 1L));
                            }
                        })));

        // This handler always answers 200, with an empty list when nothing refers to the file.
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(usages));
    }

    /**
     * Counts the steps, in nested groups too, whose data or page action variable value is the
     * given file reference
     */
    private static long countReferences(TestStep[] steps, String reference) {
        // A null step array counts as zero.
        long count = 0;
        if (steps == null)
            return count;
        for (TestStep step : steps) {
            // The branches are exclusive: a step with a web action is not also checked for page
            // action variables or a nested group.
            if (step.webAction != null) {
                if (step.webAction.testdata != null && reference.equals(step.webAction.testdata.data))
                    count++;
            } else if (step.pageActionReference != null && step.pageActionReference.getVariables() != null) {
                count += step.pageActionReference.getVariables().stream()
                        .filter(variable -> reference.equals(variable.getValue()))
                        .count();
            } else if (step.testStepGroup != null) {
                // Nested groups add their counts recursively, so a reference two groups deep is
                // included in the top-level total.
                count += countReferences(step.testStepGroup.testSteps, reference);
            }
        }
        return count;
    }
    /**
     * Returns the whole repository as one FileModel tree based on the project folder, or an empty
     * object with status 200 when the repository does not exist.
     */
    public static void getDirectoryStructure(RoutingContext routingContext){
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        Path basePath = getWorkingDirectory(projectId, "");
        if (Files.exists(basePath)){
            response = new JsonObject(Json.encode(new FileModel(basePath.toFile(), basePath.getParent())));
        }
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }
    /**
     * Create DIRECTORY
     *
     * @param routingContext handling the request
     */
    public static void createDirectory(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String name = request.getString("name");
        String directory = request.getString("directory");
        // With no directory sent, the name is joined under "/"; the repeated separators in the
        // joined string are collapsed when the Path is built.
        directory = directory != null ? directory : "/";
        try {
            Path path = requireInside(getWorkingDirectory(projectId, ""), getWorkingDirectory(projectId, directory.concat("/").concat(name)));
            // createDirectories also creates missing parents and does not fail when the folder
            // already exists.
            Files.createDirectories(path);
            // Echoes the request values back, including the default "/" when no directory was
            // sent.
            response.put("directory", directory);
            response.put("name", name);
        } catch (IOException noNewDirs) {
            String errorMessage = String.format("Unable to resolve path: '%s/%s'", directory, name);
            statusCode = 400;
            response = new ErrorResponse("0", errorMessage, request, noNewDirs).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));

    }
    /**
     * Move
     *
     * @param routingContext handling the request
     */
    public static void move(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String originPath = request.getString("originPath");
        String targetPath = request.getString("targetPath");
        String projectId = routingContext.request().headers().get("project-id");
        // Both paths are relative to the repository and the target must include the file name; for
        // example, origin "/a.csv" with target "/data/a.csv" moves the file into "data".
        Path target = getWorkingDirectory(projectId, targetPath);
        Path origin = getWorkingDirectory(projectId, originPath);
        try {
            Path basePath = getWorkingDirectory(projectId, "");
            Files.move(requireInside(basePath, origin), requireInside(basePath, target));
        } catch (FileAlreadyExistsException alreadyExists) {
            statusCode = 417;
            response = new ErrorResponse("0", "File already exists there").getErrorResponse();
        } catch (IOException e) {
            statusCode = 417;
            LOG.error(e);
        }
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Rename
     *
     * @param routingContext handling the request
     */
    public static void rename(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String oldPath = request.getString("oldPath");
        String newPath = request.getString("newPath");
        try {
            Path basePath = getWorkingDirectory(projectId, "");
            // The move runs first; a failed move jumps straight to the 400 response, so references
            // are rewritten only after the file really moved.
            Files.move(requireInside(basePath, getWorkingDirectory(projectId, oldPath)), requireInside(basePath, getWorkingDirectory(projectId, newPath)));
            // Each test case gets its own flag, so only cases whose steps changed are saved; a
            // failed save is logged and leaves the status at 200.
            TraditionalTestCaseRoutes.readAll(projectId).forEach(testCase -> {
                AtomicBoolean hasMatch = new AtomicBoolean();
                // updateStepData sets the new reference on the loaded step objects, and
                // TraditionalTestCaseRoutes.update then saves that changed test case.
                Stream.of(testCase.steps).forEach(updateStepData(oldPath, newPath, hasMatch));
                if (hasMatch.get()){
                    try {
                        TraditionalTestCaseRoutes.update(testCase, projectId);
                    } catch (IOException e) {
                        LOG.error(String.format("An error occured during the update for test case %s while changing a file name reference", testCase.title), e);
                    }
                }
            });
            StepDefinitionController.readAllModels(projectId).forEach(stepDefinition -> {
                AtomicBoolean hasMatch = new AtomicBoolean();
                Stream.of(stepDefinition.gluecode.teststeps).forEach(updateStepData(oldPath, newPath, hasMatch));
                if (hasMatch.get()){
                    try {
                        StepDefinitionController.update(projectId, stepDefinition);
                    } catch (IOException e) {
                        LOG.error(String.format("An error occured during the update for step definition %s %s while changing a file name reference", stepDefinition.keyword, stepDefinition.text), e);
                    }
                }
            });
            PageObjectController.readAllModels(projectId).forEach(pageObjectModel -> {
                AtomicBoolean hasMatch = new AtomicBoolean();
                // One flag covers all actions of a page object, so the page object is saved once
                // if any of its actions changed.
                pageObjectModel.getActionList().forEach(pageAction -> pageAction.getSteps().forEach(updateStepData(oldPath, newPath, hasMatch)));
                if (hasMatch.get()){
                    try {
                        PageObjectController.update(projectId, pageObjectModel);
                    } catch (IOException e) {
                        LOG.error(String.format("An error occured during the update for page object model %s while changing a file name reference", pageObjectModel.getTitle()), e);
                    }
                }
            });
            // The same prefix as in usage and updateStepData, so stored and compared references
            // keep one format.
            String filePathPrefix = "${getProjectPath()}/file-repository";
            ApiHostController.readAllModels(projectId).forEach(host -> {
                ResourceRoutes.getResourcesFromHost(projectId, host.getId()).forEach(resource -> {
                    RequestRoutes.getRequestsFromResource(projectId, resource.id).forEach(requestModel -> {
                        if (requestModel != null
                                && requestModel.body != null
                                && requestModel.body.contentType != null
                                && requestModel.body.contentType.startsWith("multipart/")
                                && (filePathPrefix + oldPath).equals(requestModel.body.content)) {
                            requestModel.body.content = filePathPrefix + newPath;
                            try {
                                RequestRoutes.update(projectId, requestModel);
                            } catch (IOException e) {
                                LOG.error(String.format("An error occured during the update for API host / resource / request model %s / %s / %s while changing a file name reference", host.getTitle(), resource.path, requestModel.title), e);
                            }
                        }
                    });
                });
            });
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to rename file or folder", request, ioEx).getErrorResponse();
        }

        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Rewrites file references from the old to the new path in a test step and its nested groups,
     * flagging hasMatch when anything was changed
     */
    private static Consumer<? super TestStep> updateStepData(String oldPath, String newPath, AtomicBoolean hasMatch) {
        // Old and new references are rebuilt from this prefix for every step that the returned
        // consumer visits.
        String filePathPrefix = "${getProjectPath()}/file-repository";
        return step -> {
            if (step.webAction != null){
                if (step.webAction.testdata != null && (filePathPrefix + oldPath).equals(step.webAction.testdata.data)){
                    hasMatch.set(true);
                    // Only the data string is replaced; the rest of the test data stays as loaded.
                    step.webAction.testdata.data = filePathPrefix + newPath;
                }
            } else if (step.pageActionReference != null && step.pageActionReference.getVariables() != null) {
                step.pageActionReference.getVariables().forEach(reference -> {
                    if (reference.getValue().equals(filePathPrefix + oldPath)){
                        hasMatch.set(true);
                        reference.setValue(filePathPrefix + newPath);
                    }
                });
            } else if (step.testStepGroup != null) {
                // Recurses into nested groups with the same flag, so a change deep inside a group
                // still marks the owning item for saving.
                Stream.of(step.testStepGroup.testSteps).forEach(updateStepData(oldPath, newPath, hasMatch));
            }
        };
    }

    /**
     * Duplicate
     *
     * @param routingContext handling the request
     */
    public static void duplicate(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String original = request.getString("original");
        String duplicate = request.getString("duplicate");
        String projectId = routingContext.request().headers().get("project-id");
        try {
            Path basePath = getWorkingDirectory(projectId, "");
            // Files.copy without options fails when the duplicate already exists, and copies a
            // directory only as an empty directory.
            Files.copy(requireInside(basePath, getWorkingDirectory(projectId, original)), requireInside(basePath, getWorkingDirectory(projectId, duplicate)));
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to rename file or folder", request, ioEx).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Joins the project location with "file-repository" and the given id. The separator test
     * always appends File.separator, because the literal has none. For example, id "data/a.csv"
     * gives the project location followed by "file-repository/data/a.csv".
     */
    private static Path getWorkingDirectory(String projectId, String id) {
        String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
        String objectDirectory = "file-repository";
        if (!objectDirectory.endsWith(File.separator)) {
            objectDirectory += File.separator;
        }

        return Paths.get(projectLocation, objectDirectory.concat(id));
    }

    /**
     * Same containment rule as the features check, but against the repository root: normalized
     * absolute paths are compared element by element, so ".." cannot climb out of the repository.
     */
    private static Path requireInside(Path basePath, Path path) throws IOException {
        if (!path.toAbsolutePath().normalize().startsWith(basePath.toAbsolutePath().normalize())) {
            throw new IOException("Path is outside of the file repository: " + path);
        }
        return path;
    }
}
