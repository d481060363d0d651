/*
 * Vert.x route handlers that manage a project's Gherkin feature tree on disk under the project
 * location's gherkin/features folder. They create folders and feature files, list, read,
 * overwrite, copy and move them, and parse them to find scenarios and tags. The project comes from
 * the "project-id" request header, and request paths become filesystem paths through
 * getWorkingDirectory, which normalizes them and rejects any that leave the features folder.
 * getAllFeaturePaths lists the tree as separator-prefixed relative paths. The tag and query
 * handlers append those paths to the base folder string, parse the .feature files with Gherkin
 * into pickles, and strip the base from each pickle URI again, so clients see the same relative
 * ids.
 */
package nl.sellavik.testcases.gherkin;

import io.cucumber.gherkin.Gherkin;
import io.cucumber.gherkin.GherkinException;
import io.cucumber.messages.IdGenerator;
import io.cucumber.messages.Messages;
import io.vertx.core.json.EncodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.filetagging.FileTagQueryParser;
import josf.filetagging.TaggableFileReference;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.gherkin.FeatureRequest;
import nl.sellavik.models.gherkin.FeatureUpdate;

import webApp.Starter;

public class GherkinRoutes {
    /**
     * Shared by all handlers; only the two create handlers log, writing request and response
     * bodies.
     */
    private static Logger log = Logger.getLogger(GherkinRoutes.class);

    /**
     * Method to create Directory inside specified directory inside Main Testcases folder
     * @param routingContext  response entity
     */
    public static void createDirectory(RoutingContext routingContext)  {
        int statusCode = 200;
        final JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        // The header picks the project whose location anchors every path that getWorkingDirectory
        // builds.
        String projectId = routingContext.request().headers().get("project-id");

        String name = request.getString("name");
        String directory = request.getString("directory");
        // A missing "directory" defaults to "/", so the new folder is created directly under the
        // features root.
        directory = directory != null ? directory : "/";

        try {
            // "name" is joined to "directory" with a separator, so it lands inside it with or
            // without a trailing "/". The path is still normalized and confined under the
            // features directory by getWorkingDirectory.
            Path gherkinDir = getWorkingDirectory(projectId, directory.concat("/").concat(name));
            // createDirectories also creates missing parents and succeeds when the folder already
            // exists, e.g. directory "login" and name "admin" yield features/login/admin.
            Files.createDirectories(gherkinDir);
            response.put("directory", directory);
            response.put("name", name);
        } catch (IOException noNewDirs) {
            // Only IOException reaches this branch; the unchecked InvalidPathException from
            // getWorkingDirectory is not caught by this handler.
            String errorMessage = String.format("Unable to resolve path: '%s/%s'", directory, name);

            statusCode = 400;
            response = new ErrorResponse("0", errorMessage, request, noNewDirs).getErrorResponse();
        }

        log.info("OUTBOUND MESSAGE: " + response);
        routingContext.response()
            .setStatusCode(statusCode)
            .putHeader("content-type", "application/json; charset=utf-8")
            .end(Json.encodePrettily(response));
    }


    /**
     * Method to create a gherkin test case file in the specified folder
     * @param routingContext  response entity
     */
    public static void createGherkinTestCase(RoutingContext routingContext) {
        int statusCode = 200;
        final JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        log.info("INBOUND MESSAGE: " + request);
        String name = request.getString("name");
        String gherkin = request.getString("gherkin");
        String directory = request.getString("directory");
        try {
            Path gherkinDir = getWorkingDirectory(projectId,directory);
            // The name is resolved and normalized separately from the directory, so
            // "../../x.feature" lands outside gherkinDir and is turned into an IOException, which
            // becomes a 400 below.
            Path gherkinPath = gherkinDir.resolve(name).normalize();
            if (!gherkinPath.startsWith(gherkinDir)) {
                throw new IOException("Path is outside the features directory: " + name);
            }
            //Make sure that the location exist and create if they don't.
            Files.createDirectories(gherkinDir);
            //Writes content to the file, creates the file if it does not exist.
            BufferedWriter writer = Files.newBufferedWriter(gherkinPath, StandardCharsets.UTF_8);
            // newBufferedWriter used its default open options, so an existing file of this name
            // was truncated and is now replaced by the request's content.
            writer.write(gherkin);
            writer.close();
            response.put("directory", directory);
            response.put("name", name);
        } catch (IOException noNewDirs) {
            String errorMessage = String.format("Unable to resolve path: '%s/%s'", directory, name);

            statusCode = 400;
            response = new ErrorResponse("0", errorMessage, request, noNewDirs).getErrorResponse();
        }

        log.info("OUTBOUND MESSAGE: " + response);
        routingContext.response()
            .setStatusCode(statusCode)
            .putHeader("content-type", "application/json; charset=utf-8")
            .end(Json.encodePrettily(response));
    }

    /**
     * reads all paths within the feature folder and populates to the routingContext body
     * @param routingContext  response entity
     */
    public static void getGherkinDirectoryStructure(RoutingContext routingContext){
        int statusCode = 200;
        JsonObject response = new JsonObject();
        JsonArray listOfFiles = new JsonArray();
        String projectId = routingContext.request().headers().get("project-id");

        try {
            // getAllFeaturePaths creates the base folder when it is missing, so a new project
            // answers with an empty list rather than an error.
            listOfFiles =  getAllFeaturePaths(projectId);
            response.put("listOfFiles", listOfFiles);
        } catch (IOException e) {
            statusCode = 400;
            // Any IOException while walking the tree gives a 400 with a fixed message and no echo
            // of the request.
            response = new ErrorResponse("0", "Unable to read the gherkin directory ").getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Lists every file and folder below the project's features folder as strings relative to it.
     * The features folder itself is left out, and so is everything under its "trash" subfolder,
     * including "trash" itself. Directories are included, so callers that need feature files
     * filter on ".feature".
     */
    public static JsonArray getAllFeaturePaths(String projectId) throws IOException {
        Path gherkinBasePath = getWorkingDirectory(projectId, "");
        // Creating the base first lets Files.walk run on a project that has no features yet.
        if (!Files.exists(gherkinBasePath)) {
            Files.createDirectories(gherkinBasePath);
        }

        // relative paths of everything below the base directory, excluding the trash folder
        return new JsonArray(
                Files.walk(gherkinBasePath)
                        .filter(s -> !s.startsWith(gherkinBasePath.resolve("trash")))
                        .map(s -> {
                            // Files.walk returns the start folder itself first; it maps to null
                            // here and is dropped by the nonNull filter.
                            if(!s.equals(gherkinBasePath)) {
                                // With base /p/gherkin/features, the file
                                // /p/gherkin/features/login/a.feature becomes "/login/a.feature",
                                // and the leading separator is kept on purpose for callers that
                                // concatenate.
                                return s.toString().replace(gherkinBasePath.toString(), "");
                            }
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));

    }

    /**
     * gets the feature contents of a provided filename and returns them
     * @param routingContext  response entity
     */
    public static void getFeature(RoutingContext routingContext) {
        int statusCode = 200;
        final JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        try {
            // The JSON body is mapped into a FeatureRequest whose "file" is a path relative to the
            // features folder.
            FeatureRequest featureRequest = ObjectMapper.getMapper().readValue(request.toString(), FeatureRequest.class);
            Path featurePath = getWorkingDirectory(projectId, featureRequest.file);
            // A missing file is a 400 "Feature file not found". Any IOException, from mapping the
            // body or reading the file, gives the same 400 "Resource malformed".
            if (Files.exists(featurePath)) {
                byte[] encoded = Files.readAllBytes(featurePath);
                // File bytes are decoded as UTF-8, the same charset the create and update handlers
                // write with.
                String featureFileContents = new String(encoded, StandardCharsets.UTF_8);
                response.put("featureFileContents", featureFileContents);
            } else {
                statusCode = 400;
                response = new ErrorResponse("0", "Feature file not found", request).getErrorResponse();
            }
        } catch (IOException errorObject) {
            statusCode = 400;
            response = new ErrorResponse("0" , "Resource malformed", request).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * updates a filepath with given contents
     * @param routingContext   response entity
     */
    public static void updateFeature(RoutingContext routingContext) {
        int statusCode = 200;
        final JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        try {
            FeatureUpdate featureUpdate = ObjectMapper.getMapper().readValue(request.toString(), FeatureUpdate.class);
            Path featureFile = getWorkingDirectory(projectId, featureUpdate.file);
            // Only existing files are updated here; new files go through createGherkinTestCase.
            if (Files.exists(featureFile)){
                // Default open options truncate the file, so the new contents fully replace the
                // old ones.
                BufferedWriter writer = Files.newBufferedWriter(featureFile, StandardCharsets.UTF_8);
                writer.write(featureUpdate.contents);
                writer.close();
                response.put("status", "OK");
            } else {
                statusCode = 400;
                response = new ErrorResponse("0", "Feature file not found", request).getErrorResponse();
            }
        } catch (IOException errorObject) {
            statusCode = 400;
            response = new ErrorResponse("0", "Resource malformed", request).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Searches all the resources for the pickle that matches the desired tag name
     * @param routingContext  response entity
     */
    public static void getScenariosByTagname(RoutingContext routingContext){
        String projectId = routingContext.request().headers().get("project-id");
        // The base folder as a string is used both to build absolute parse paths and to strip that
        // prefix from pickle URIs.
        String gherkinDir = getWorkingDirectory(projectId, "").toString();
        // The "tag" query parameter is treated as a regular expression, not as a literal tag name.
        String requestedTag = routingContext.request().getParam("tag");
        int statusCode = 200;
        JsonArray response = new JsonArray();
        JsonArray listOfPickles = new JsonArray();
        try {
            JsonArray listOfFiles = getAllFeaturePaths(projectId);
            IdGenerator idGenerator = new IdGenerator.Incrementing();
            boolean includeSource = false;
            boolean includeAst = true;
            boolean includePickles = true;
            List<String> paths = listOfFiles.getList();
            // Directories and non-feature files are dropped; plain concatenation works because
            // each relative path starts with a separator.
            paths = paths.stream().filter(p -> p.endsWith(".feature")).map(p -> gherkinDir + p).collect(Collectors.toList());
            // Parsing yields AST and pickle envelopes but no source, with incrementing ids. The
            // result is collected into a list because it is scanned twice, once for errors and
            // once for pickles.
            List<Messages.Envelope> envelopes = Gherkin.fromPaths(paths, includeSource, includeAst, includePickles, idGenerator).collect(Collectors.toList());
            // Gherkin hands a syntax error over as an attachment envelope, not as an exception.
            for (Messages.Envelope envelope : envelopes) {
                if (envelope.hasAttachment()) {
                    // The attachment's data becomes the exception message; the catch below turns
                    // it into a 500.
                    throw new GherkinException(envelope.getAttachment().getData(), null);
                }
            }
            List<Messages.Envelope> pickles = envelopes.stream()
                    .filter(Messages.Envelope::hasPickle)
                    .collect(Collectors.toList());
            // The regex must match the whole tag name without its "@": "smo.*" matches "@smoke",
            // but "smo" does not.
            Pattern tagPattern = Pattern.compile(requestedTag);
            pickles.forEach(pickle -> pickle.getPickle().getTagsList().forEach( tag -> {
                Matcher regexMatcher = tagPattern.matcher(tag.getName().replaceFirst("@", ""));
                if (regexMatcher.matches()) {
                    JsonObject pickleIdentifier = new JsonObject();
                    // The id is the pickle URI with the base folder removed, e.g.
                    // "/login/a.feature".
                    pickleIdentifier.put("id", pickle.getPickle().getUri().replace(gherkinDir, ""));
                    pickleIdentifier.put("name", pickle.getPickle().getName());
                    java.util.List<String> tagList = new ArrayList<>();
                    // The returned tag list keeps the "@" prefixes, unlike the form that was
                    // matched.
                    pickle.getPickle().getTagsList().forEach(t -> tagList.add(t.getName()));
                    pickleIdentifier.put("tags", tagList);
                    // One entry is added per matching tag, so a pickle with two matching tags
                    // appears twice.
                    listOfPickles.add(pickleIdentifier);
                }
            }));
        response = listOfPickles;

        } catch (IOException | GherkinException readError ) {
            // The error body is a JSON array holding the single error object, matching the array
            // shape of a successful answer.
            statusCode = 500;
            response.add(new ErrorResponse("0", "Unable to read the gherkin directory", null, readError).getErrorResponse());
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Returns all scenarios that match the given tag filter query
     * @param routingContext response entity
     */
    public static void getScenariosByFilterQuery(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response;
        String query = routingContext.request().getParam("query");
        String projectId = routingContext.request().headers().get("project-id");

        // try-with-resources closes the scenario stream once the response is sent or fails.
        try(Stream<TaggableFileReference> scenarios = readAllScenariosAsTaggableFileReferences(projectId)) {
            List<TaggableFileReference> files = scenarios.collect(Collectors.toList());
            // Filtering on the "query" parameter is done entirely by FileTagQueryParser.
            files = FileTagQueryParser.filterFiles(files, query);
            // Encoding happens inside the try, so an EncodeException from the file references
            // falls into the 500 branch.
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(files));
        } catch (EncodeException | IOException readError ) {
            statusCode = 500;
            response = new ErrorResponse("0", "Unable to read the gherkin directory", null, readError).getErrorResponse();
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(response));
        }
    }

    /**
     * Returns every distinct tag used in the project's scenarios, without the leading '@'
     * @param routingContext response entity
     */
    public static void readAllAvailableTags(RoutingContext routingContext){
        String projectId = routingContext.request().headers().get("project-id");
        String gherkinDir = getWorkingDirectory(projectId, "").toString();
        try {
            JsonArray listOfFiles = getAllFeaturePaths(projectId);
            IdGenerator idGenerator = new IdGenerator.Incrementing();
            boolean includeSource = false;
            boolean includeAst = true;
            boolean includePickles = true;
            List<String> paths = listOfFiles.getList();
            paths = paths.stream().filter(p -> p.endsWith(".feature")).map(p -> gherkinDir + p).collect(Collectors.toList());
            Stream<Messages.Envelope> envelopeStream = Gherkin.fromPaths(paths, includeSource, includeAst, includePickles, idGenerator);
            // Only pickle envelopes are kept; no other envelope kind affects the result.
            List<Messages.Envelope> pickles = envelopeStream.filter(Messages.Envelope::hasPickle).collect(Collectors.toList());
            // The HashSet removes duplicate tags across scenarios, and the JSON array order is not
            // defined.
            Set<String> allTags = new HashSet<>();
            pickles.forEach(pickle -> pickle.getPickle().getTagsList().forEach(pickleTag -> {
                String rawPickletag = pickleTag.getName();
                // "@smoke" is stored as "smoke"; a name without a leading "@" is stored unchanged.
                allTags.add(rawPickletag.startsWith("@") ? rawPickletag.substring(1) : rawPickletag);
            }));
            routingContext.response()
                    .setStatusCode(200)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(allTags));
        } catch(Exception e){
            // Any exception gives a 500 whose body is the exception's message text, not a JSON
            // object.
            routingContext.response()
                    .setStatusCode(500)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(e.getMessage());
        }
    }

    /**
     * Converts all scenarios in the project to an internal representation.
     * @param projectId  the project id where the scenarios should be found
     * @return  a Stream of scenario's
     * @throws IOException  Unable to read files
     */
    public static Stream<TaggableFileReference> readAllScenariosAsTaggableFileReferences(String projectId) throws IOException {
        //get and generate all paths and pickles of a project
        List<String> paths = getAllFeaturePaths(projectId).getList();
        // The parse inputs and the URI stripping use the same base string, so the returned ids are
        // relative paths like "/login/a.feature".
        String gherkinDir = getWorkingDirectory(projectId, "").toString();
        IdGenerator idGenerator = new IdGenerator.Incrementing();
        paths = paths.stream().filter(p -> p.endsWith(".feature")).map(p -> gherkinDir + p).collect(Collectors.toList());
        boolean includeSource = false;
        boolean includeAst = true;
        boolean includePickles = true;
        Stream<Messages.Envelope> envelopeStream = Gherkin.fromPaths(paths, includeSource, includeAst, includePickles, idGenerator);
        // Pickles are collected eagerly, so every file is parsed before the returned stream is
        // built over the in-memory list.
        List<Messages.Envelope> pickles = envelopeStream
                .filter(Messages.Envelope::hasPickle)
                .collect(Collectors.toList());

        //convert generated pickles to file references
        return pickles.stream().map(pickle -> new TaggableFileReference(
                pickle.getPickle().getUri().replace(gherkinDir, ""),
                pickle.getPickle().getName(),
                pickle.getPickle().getTagsList().stream()
                        .map(t -> t.getName().replaceFirst("@", ""))
                        .collect(Collectors.toList())
        ));
    }

    /**
     * Copies a feature file into the same directory under a new title; directories are ignored
     * @param routingContext response entity
     */
    public static void duplicate(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        // Both values come from query parameters; "path" is relative to the features folder.
        String toDuplicate = routingContext.request().getParam("path");
        String title = routingContext.request().getParam("title");
        String projectId = routingContext.request().headers().get("project-id");

        // When "path" is a folder, nothing is copied and the answer is still 200 with an empty
        // object.
        if (!(Files.isDirectory(getWorkingDirectory(projectId, toDuplicate)))) {
            // Only the last part of the title is used, so "x/y/copy.feature" becomes
            // "copy.feature" in the source's own folder.
            String newTitle = Paths.get(title).getFileName().toString();
            try {
                // The copy is made without a replace option, so an existing target throws
                // FileAlreadyExistsException, which gives a 400.
                Files.copy(getWorkingDirectory(projectId, toDuplicate), getWorkingDirectory(projectId, toDuplicate).getParent().resolve(newTitle));
            } catch (IOException e) {
                statusCode = 400;
                response = new ErrorResponse("", "Unable to duplicate feature", e).getErrorResponse();
            }
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Moves a file or folder into the target directory
     * @param routingContext response entity
     */
    public static void move(RoutingContext routingContext) {
        int statusCode = 200;
        final JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String originPath = request.getString("originPath");
        String targetPath = request.getString("targetPath");

        try {
            // A folder keeps its own name and is moved into the target folder together with its
            // contents.
            if(Files.isDirectory(getWorkingDirectory(projectId, originPath))) {
                Files.move(getWorkingDirectory(projectId, originPath), getWorkingDirectory(projectId, targetPath).resolve(getWorkingDirectory(projectId, originPath).getFileName()));
            } else {
                // For a file, the name comes from the raw originPath string and is placed inside
                // the target folder.
                String fileName = Paths.get(originPath).getFileName().toString();
                Files.move(getWorkingDirectory(projectId, originPath), getWorkingDirectory(projectId, targetPath).resolve(fileName));
            }

        } catch (FileAlreadyExistsException ioEx) {
            // Files.move without a replace option throws this exception when the target name
            // exists. The catch must stay ahead of the general IOException catch, or it could not
            // be reached.
            statusCode = 400;
            response = new ErrorResponse("", "An item or folder with that name already exists in that directory", request, ioEx).getErrorResponse();
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to move file or folder", request, ioEx).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Maps a path relative to the project's gherkin/features folder to a normalized absolute Path.
     * An empty id yields the folder itself.
     */
    public static Path getWorkingDirectory(String projectId, String id) {
        String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();

        Path basePath = Paths.get(projectLocation, "gherkin", "features").normalize();
        Path resolved = Paths.get(projectLocation, "gherkin", "features", id).normalize();
        // With location /p, the id "a/../b.feature" resolves to /p/gherkin/features/b.feature, but
        // "../x" normalizes to /p/gherkin/x and is rejected.
        if (!resolved.startsWith(basePath)) {
            // InvalidPathException is unchecked, so it passes through callers that declare or
            // catch only IOException.
            throw new InvalidPathException(id, "Path is outside the features directory");
        }
        return resolved;
    }
}
