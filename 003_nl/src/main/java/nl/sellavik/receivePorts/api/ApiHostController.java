/*
 * Serves Vert.x HTTP handlers that keep API host records as JSON files under a per-project working
 * directory. Each host has its own directory, named by a generated id, holding api-host.json plus
 * numbered N-definition.json files. Every handler reads the project from the project-id header,
 * resolves paths through the shared storage controller, and ends the response with a status code
 * and usually a JSON body. Paths built from request data pass through requireInProject so they
 * stay inside the project. Most listing and lookup walks skip the trash folder and history
 * folders. Folders without a host file act as user-visible directories, and trashing or
 * duplicating a host also acts on its resources through ResourceRoutes and RequestRoutes.
 */
package nl.sellavik.receivePorts.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.restassured.RestAssured;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpHeaders;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.StorableObjectModel;
import josf.model.apiModelling.Host;
import josf.model.apiModelling.Resource;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.importApi.ImportResponse;
import nl.sellavik.apiModelling.importApi.ResourceExamples;
import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.JsonStorableObjectController;

import org.hashids.Hashids;

public class ApiHostController {

    private static Logger LOG = Logger.getLogger(ApiHostController.class.getName());
    /**
     * Single storage controller shared by every handler. The static block below fixes its file
     * name and object directory before any handler runs, and all working directories and the host
     * file name come from it.
     */
    private static JsonStorableObjectController controller = new JsonStorableObjectController();
    /**
     * Id generator for new and duplicated hosts, configured once in the static block.
     */
    private static Hashids hashids;


    static {
        // The file name doubles as the host marker: walks recognise a host directory by finding
        // this file, and several filters compare against the literal api-host.json, so the two
        // must stay equal.
        controller.setFileName("api-host.json");
        // Object directory handed to the controller, joined with the platform separator.
        controller.setObjectDirectory(Paths.get("apis", "hosts").toString());
        // The salt is the controller's file name, ids are at least 3 characters long, and they use
        // only the given alphabet. Changing the file name above therefore also changes every id
        // generated afterwards.
        hashids = new Hashids(controller.getFileName(), 3, "acefghkopqrstxy123456789");
    }

    /**
     * Creates a host from a body of the form {host: {...}, directory: "..."}. The host is parsed,
     * given a fresh id from the current time, and stored as <directory>/<id>/api-host.json. The
     * stored JSON is echoed back with 200; any IOException, including a parse error or a path
     * outside the project, yields 400 with an error body.
     */
    public static void create(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        JsonObject response;

        try {

            Host host = ObjectMapper.getMapper().readValue(request.getJsonObject("host").toString(), Host.class);

            String directory = request.getString("directory");

            // The id is the hashids encoding of the current time in milliseconds. Putting it into
            // the request means the error body built in the catch also carries it.
            String hashId = hashids.encode(System.currentTimeMillis());
            request.put("id", hashId);

            // The target is checked twice, once as given and again after appending the id, so
            // neither the folder nor the id can lead outside the project.
            Path path = resolveInProject(projectId, directory);
            path = requireInProject(projectId, path.resolve(hashId));
            // createDirectories also creates missing parent folders and does not fail when the
            // directory already exists.
            Files.createDirectories(path);

            // The pretty JSON written to disk is the same text returned to the client, so the
            // response shows the stored id.
            host.setId(hashId);
            String rawHost = Json.encodePrettily(host);

            // The writer uses UTF-8 and truncates an existing file of that name before writing.
            BufferedWriter writer = Files.newBufferedWriter(path.resolve(controller.getFileName()), StandardCharsets.UTF_8);
            writer.write(rawHost);

            writer.close();
            response = new JsonObject(rawHost);
        } catch (IOException noNewDirs) {
            statusCode = HttpResponseStatus.BAD_REQUEST.code();
            response = new ErrorResponse("", "Unable to write API Host", request).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Returns the raw text of every definition file stored for the hostId path parameter as a JSON
     * array of strings, with an explicit Content-Length. A serialization failure gives 422 with an
     * empty body.
     */
    public static void getDefinitions(RoutingContext routingContext){
        String hostId = routingContext.request().getParam("hostId");
        String projectId = routingContext.request().headers().get("project-id");
        Buffer response = Buffer.buffer();
        int statusCode;


        try {
            response.appendString(ObjectMapper.getMapper().writeValueAsString(getDefinitionsFromHost(hostId, projectId)));
            statusCode = 200;
        } catch (JsonProcessingException e) {
            statusCode = 422;
        }

        routingContext.response()
            .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
            .putHeader(HttpHeaders.CONTENT_LENGTH, ""  + response.length())
            .setStatusCode(statusCode)
            .end(response);
    }

    /**
     * Stores the request body verbatim as a new definition of the host. The status is 200 when
     * addDefinitionToHost reports success and 420 otherwise, with an empty body either way.
     */
    public static void addRawDefinitionToHost(RoutingContext routingContext){
        String hostId = routingContext.request().getParam("hostId");
        String projectId = routingContext.request().headers().get("project-id");
        String definition = routingContext.body().asString();
        int statusCode = addDefinitionToHost(definition, hostId, projectId) ? 200 : 420;

        routingContext.response().setStatusCode(statusCode).end();
    }

    /**
     * Works like addRawDefinitionToHost, but the body is a URL whose content is fetched with a
     * RestAssured GET and then stored. Any exception from the fetch or the store is logged and
     * answered with 420.
     */
    public static void addURLDefinitionToHost(RoutingContext routingContext){
        String hostId = routingContext.request().getParam("hostId");
        String projectId = routingContext.request().headers().get("project-id");
        String definitionURL = routingContext.body().asString();
        int statusCode;

        try {
            String definition = RestAssured.get(definitionURL).asString();
            statusCode = addDefinitionToHost(definition, hostId, projectId) ? 200 : 420;
        } catch (Exception error) {
            statusCode = 420;
            LOG.error(error);
        }

        routingContext.response().setStatusCode(statusCode).end();

    }

    /**
     * Finds the directory named hostId that holds api-host.json, then writes the definition next
     * to it as <n>-definition.json. Here n is the count returned by getDefinitionsFromHost; for
     * example, with 0-definition.json and 1-definition.json present, the next file is
     * 2-definition.json. It returns true also when no such host exists and nothing is written.
     * Only an IOException gives false.
     */
    public static boolean addDefinitionToHost(String definition, String hostId, String projectId) {
        try {
            // Path.endsWith compares whole name elements, so only files named exactly
            // api-host.json match, not names that merely end with that text.
            try (Stream<Path> paths = Files.walk(controller.getWorkingDirectory(projectId, ""))
                    .filter(file -> file.endsWith("api-host.json"))
                    .filter(file -> file.getParent().getFileName().toString().equals(hostId))
            ) {
                Optional<Path> optionalPath = paths.findFirst();
                if (optionalPath.isPresent()) {
                    List<String> definitions = getDefinitionsFromHost(hostId, projectId);
                    Path path = optionalPath.get().getParent().resolve(String.format("%d-definition.json", definitions.size()));
                    // getBytes uses the platform default charset, the same default
                    // getDefinitionsFromHost decodes with.
                    java.nio.file.Files.write(path, definition.getBytes());
                }
            }
            return true;
        } catch (IOException e) {
            LOG.error(e);
            return false;
        }
    }

    /**
     * Walks the whole project and reads, as strings, every regular file whose name ends with
     * -definition.json inside a directory named hostId. An unreadable file contributes an empty
     * string. A walk failure is logged and returns an empty list.
     */
    static List<String> getDefinitionsFromHost(String hostId, String projectId) {
        List<String> definitions = Collections.emptyList();
        Stream<Path> paths = null;

        try {
            paths = Files.walk(controller.getWorkingDirectory(projectId, ""))
                    .filter(file -> file.getParent().getFileName().toString().equals(hostId))
                    .filter(file -> file.toString().endsWith("-definition.json"))
                    .filter(file -> file.toFile().isFile());

            // collect consumes the whole stream before the finally block closes it, which releases
            // the directory handles Files.walk holds.
            return paths
                    .map(file -> {
                        try {
                            // Bytes are decoded with the platform default charset, matching how
                            // addDefinitionToHost wrote them.
                            return new String(Files.readAllBytes(file));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return "";
                    })
                    .collect(Collectors.toList());

        } catch (IOException e) {
            LOG.error(e);
        } finally {
            if (paths != null) {
                paths.close();
            }
        }

        return definitions;
    }

    /**
     * Replaces a stored host with the request body parsed as a whole Host. Titles containing a
     * forbidden character, parse errors and write errors are all answered with 422 and an error
     * body. Success echoes the model with 200.
     */
    public static void update(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        Host model = null;
        try {
            model = ObjectMapper.getMapper().readValue(request.toString(), Host.class);
            // The regex matches a title holding any one of / ? < > \ : * | or a double quote; for
            // example, a/b is rejected. Throwing an IOException routes that case into the 422
            // branch below.
            if (model.getTitle().matches(".*[\\/?<>\\\\:\\*|\"].*"))
                throw new IOException("The title cannot contain one of these characters; /,?,<,>,\\,:,*,|,\"");

            // Delegates to the private update, which finds the host file by id and enforces unique
            // titles among sibling hosts.
            update(projectId, model);
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(model));
        } catch (IOException g) {
            String errorMessage = g.getMessage();
            statusCode = 422;
            JsonObject response = new ErrorResponse("0", errorMessage, request, g).getErrorResponse();
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                    .end(Json.encodePrettily(response));
        }
    }

    /**
     * Looks the host up by the id path parameter and returns it with 200. A missing host or any
     * exception while reading ends in 404, with the message wrapped in an error body.
     */
    public static void read(RoutingContext routingContext) {
        int statusCode = 200;
        String objectId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");
        // The content type is set before either branch, so both the found response and the error
        // response carry it.
        HttpServerResponse response = routingContext.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8");
        try {
            Host model = read(projectId, objectId);
            // read returns null instead of throwing when the host is absent or unreadable, so null
            // is turned into an exception here to reach the 404 branch.
            if (model == null)
                throw new IOException("Host not found: " + objectId);
            response.setStatusCode(statusCode)
                    .end(Json.encodePrettily(model));
        } catch (Exception e) {
            statusCode = 404;
            ErrorResponse error = new ErrorResponse("", e.getMessage());
            response.setStatusCode(statusCode).end(Json.encode(error.getErrorResponse()));
        }
    }

    /**
     * Returns a light listing of every host as StorableObjectModel entries holding only the id,
     * the title and the object type host. The listing is serialized with an explicit
     * Content-Length, and a serialization failure gives 422.
     */
    public static void readStorableObjectHosts(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        // The parallel map is lazy; it only runs when the stream is collected inside the try
        // below.
        Stream<StorableObjectModel> hosts = readAllModels(projectId).stream()
                .parallel()
                .map(host -> {
                    StorableObjectModel model = new StorableObjectModel();
                    model.setId(host.getId());
                    model.setTitle(host.getTitle());
                    model.setObjectType("host");
                    return model;
                });

        Buffer response = Buffer.buffer();

        try {
            response.appendString(ObjectMapper.getMapper().writeValueAsString(hosts.collect(Collectors.toList())));
        } catch (JsonProcessingException e) {
            statusCode = 422;
        }

        routingContext.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .putHeader(HttpHeaders.CONTENT_LENGTH, ""  + response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Returns each host together with its resources and their requests, as built by
     * readAllModelsV2.
     */
    public static void readAllV2(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModelsV2(projectId)));
    }

    /**
     * Returns hosts parsed straight from their files by readAllModelsV3, without the HostModel
     * object type that getHostFromDirectory sets.
     */
    public static void readAllV3(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModelsV3(projectId)));
    }

    /**
     * Walks the whole project, leaving out the trash folder, history folders and their contents,
     * and parses every regular file named api-host.json into a Host. A file that fails to parse is
     * logged and skipped. A failure to start the walk is logged and returns an empty list.
     */
    public static List<Host> readAllModelsV3(String projectId) {
        Path root = controller.getWorkingDirectory(projectId, "");
        Path trashPath = root.resolve("trash");
        try {
            return Files.walk(root)
                    .filter(p -> !p.toString().endsWith(File.separator + "history"))
                    .filter(p -> !p.startsWith(trashPath))
                    .filter(p -> !p.toString().contains(File.separator + "history" + File.separator))
                    .filter(p -> !Files.isDirectory(p))
                    .filter(p -> p.endsWith("api-host.json"))
                    .flatMap(modelPath -> {
                        try {
                            return Stream.of(
                                    ObjectMapper.getMapper().readValue(modelPath.toFile(), Host.class)
                            );
                        } catch (StreamReadException e) {
                            LOG.error(e);
                        } catch (DatabindException e) {
                            LOG.error(e);
                        } catch (IOException e) {
                            LOG.error(e);
                        }
                        return Stream.empty();
                    }).collect(Collectors.toList());
        } catch (IOException readError) {
            LOG.error(readError);
            return Collections.emptyList();
        }
    }

    /**
     * Builds one ImportResponse per host. Each holds the host read by getHostFromDirectory and,
     * for each of its resources, a ResourceExamples with the resource and all its requests. Hosts
     * that fail to read are skipped without logging, and a failure to start the walk returns an
     * empty list.
     */
    public static List<ImportResponse> readAllModelsV2(String projectId) {
        // filled from a parallel stream, so it has to be thread safe
        List<ImportResponse> models = Collections.synchronizedList(new ArrayList<>());

        try {
            Path basePath = controller.getWorkingDirectory(projectId, "");
            Path trashPath = basePath.resolve("trash");

            Files.walk(basePath)
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(p -> !p.toString().endsWith(File.separator + "history"))
                    .filter(p -> !p.toString().contains(File.separator + "history" + File.separator))
                    .filter(p -> !p.equals(basePath))
                    .filter(p -> p.endsWith(controller.getFileName()))
                    .parallel()
                    .forEach(path -> {
                        try {
                            ImportResponse collection = new ImportResponse();
                            collection.host = getHostFromDirectory(path);

                            // Resources are looked up by the id stored inside the host file, not
                            // by the directory name.
                            ResourceRoutes
                                    .getResourcesFromHost(projectId, collection.host.getId())
                                    .forEach(resource -> {
                                        ResourceExamples resourceCollection = new ResourceExamples();

                                        resourceCollection.resource = resource;

                                        // Requests are appended one by one to the list the
                                        // ResourceExamples already holds; likewise, each finished
                                        // ResourceExamples is appended to the ImportResponse's
                                        // resource list.
                                        RequestRoutes.getRequestsFromResource(projectId, resourceCollection.resource.id)
                                                .forEach(request -> resourceCollection.requests.add(request));

                                        collection.resources.add(resourceCollection);
                                    });

                            models.add(collection);
                        } catch (IOException ignore) {
                        }
                    });
        } catch (IOException ignore) {
        }

        return models;
    }

    /**
     * Returns every host in the project, as read by readAllModels, with 200.
     */
    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModels(projectId)));
    }

    /**
     * Walks the project like readAllModelsV3 but reads each host through getHostFromDirectory, so
     * each result is tagged HostModel. Unreadable hosts are logged and skipped, and a failure to
     * start the walk gives an empty list.
     */
    public static List<Host> readAllModels(String projectId) {

        try {
            Path basePath = controller.getWorkingDirectory(projectId, "");
            Path trashPath = basePath.resolve("trash");

            return Files.walk(basePath)
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(p -> !p.toString().endsWith(File.separator + "history"))
                    .filter(p -> !p.toString().contains(File.separator + "history" + File.separator))
                    .filter(p -> !p.equals(basePath))
                    .filter(p -> p.endsWith(controller.getFileName()))
                    .parallel()
                    .flatMap(path -> {
                        try {
                            return Stream.of(getHostFromDirectory(path));
                        } catch (IOException ignore) {
                            LOG.error("An host reading error occurred", ignore);
                            return Stream.empty();
                        }
                    })
                    .collect(Collectors.toList());
        } catch (IOException ignore) {
        }

        // Reached only when Files.walk itself fails; that exception is not logged.
        return Collections.emptyList();
    }

    /**
     * Finds the host file inside a directory named hostId, skipping trash and history, and parses
     * it. It returns null, after logging, when no such file is found or reading fails.
     */
    public static Host read(String projectId, String hostId) {
        try {
            Path basePath = controller.getWorkingDirectory(projectId, "");
            Path trashPath = basePath.resolve("trash");
            Optional<Path> foundHost;
            // try-with-resources closes the walk before the file is parsed, so the directory
            // handles are released even if parsing throws.
            try (Stream<Path> walk = Files.walk(basePath)) {
                foundHost = walk
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(p -> !p.toString().endsWith(File.separator + "history"))
                    .filter(p -> !p.toString().contains(File.separator + "history" + File.separator))
                    .filter(p -> !p.equals(basePath))
                    .filter(p -> p.endsWith(controller.getFileName()))
                    .filter(file -> file.getParent().getFileName().toString().equals(hostId))
                    .parallel()
                    .findFirst();
            }

            // orElseThrow with IOException::new sends the not-found case into the same catch as a
            // read error, so both end as null.
            return ObjectMapper.getMapper().readValue(foundHost.orElseThrow(IOException::new).toFile(), Host.class);
        } catch (IOException hostNotFound) {
            LOG.error(hostNotFound);
        }
        return null;
    }

    /**
     * Overwrites the api-host.json of each directory named after the model's id with the model as
     * pretty JSON. When the stored title differs from the new one, it first reads all hosts up to
     * two levels below the host's parent folder. It refuses the write if any of them already has
     * the new title; for example, renaming to Orders fails when a sibling host is titled Orders.
     */
    private static void update(String projectId, Host model) throws IOException {
        // A missing or empty title is refused with an unchecked IllegalArgumentException before
        // any file is touched.
        if (model.getTitle() == null || model.getTitle().isEmpty())
            throw new IllegalArgumentException("Title field cannot be empty");

        // Lambdas cannot throw checked exceptions, so failures from the parallel loop are parked
        // here, and one of them is rethrown once the loop ends.
        AtomicReference<IOException> exception = new AtomicReference<>();
        Files.walk(controller.getWorkingDirectory(projectId, ""))
                .filter(file -> file.endsWith("api-host.json"))
                .filter(file -> file.getParent().getFileName().toString().equals(model.getId()))
                .parallel()
                .forEach(file -> {
                    try {
                        byte[] rawFile = Files.readAllBytes(file);
                        String found = new String(rawFile, StandardCharsets.UTF_8);
                        Host storedHost = ObjectMapper.getMapper().readValue(found, Host.class);
                        //On a title change, make sure no other host in the same folder already has the new title
                        if (!storedHost.getTitle().equals(model.getTitle())) {
                            // Depth 2 from the parent folder covers the sibling host directories
                            // and their api-host.json files. The host being changed is included,
                            // but its file still holds the old title, so it never matches.
                            List<Host> hostsAtSameDepth = getAllModelsInPath(file.getParent().getParent(), 2);
                            if (hostsAtSameDepth.stream().filter(host -> host.getTitle().equals(model.getTitle())).count() > 0)
                                throw new IOException("Host with that name already present in this folder");
                        }

                        // Only reached when the title check passed; the writer truncates the old
                        // content before writing.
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
    }


    /**
     * Returns the project tree up to depth 1000, as display paths from getAllModelPaths, under the
     * listOfFiles key. A failure to read or create the directory gives 400.
     */
    public static void getDirectoryStructure(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        try {
            List<String> listOfFiles = getAllModelPaths(controller.getWorkingDirectory(projectId, ""), 1000);
            response.put("listOfFiles", listOfFiles);
        } catch (IOException e) {
            statusCode = HttpResponseStatus.BAD_REQUEST.code();
            response = new ErrorResponse("0", "Unable to read the gherkin directory ").getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Both sides are made absolute and normalized before comparison. A path such as base/a/../../x
     * normalizes outside base and is rejected, while base/a/../b passes. The path itself is
     * returned as given, not normalized.
     */
    private static Path requireInProject(String projectId, Path path) throws IOException {
        Path base = controller.getWorkingDirectory(projectId, "").toAbsolutePath().normalize();
        if (!path.toAbsolutePath().normalize().startsWith(base))
            throw new IOException("Path is outside the project directory: " + path);
        return path;
    }

    /**
     * Resolves a relative path from the request through the controller and applies the same
     * containment check.
     */
    private static Path resolveInProject(String projectId, String relativePath) throws IOException {
        return requireInProject(projectId, controller.getWorkingDirectory(projectId, relativePath));
    }

    /**
     * Accepts either the host file or its directory: a path not ending in api-host.json is taken
     * as the directory, and the file name is appended. A missing file raises an IOException. The
     * parsed host is tagged with object type HostModel.
     */
    private static Host getHostFromDirectory(Path filePath) throws IOException {
        if (!filePath.endsWith("api-host.json"))
            filePath = filePath.resolve("api-host.json");

        if (!Files.exists(filePath))
            throw new IOException(String.format("File not %s found", filePath.toString()));

        Host model = ObjectMapper.getMapper().readValue(Files.readAllBytes(filePath), Host.class);
        model.setObjectType("HostModel");
        return model;
    }

    /**
     * Produces the display listing of the tree up to maxDepth, skipping trash and history. A
     * folder is listed by its path relative to basePath only when it holds no api-host.json. A
     * host directory itself is left out, but its host file becomes an entry ending in
     * .<id>.api-host. Hosts that fail to read are logged and left out.
     */
    private static List<String> getAllModelPaths(Path basePath, int maxDepth) throws IOException {
        Path trashPath = basePath.resolve("trash");
        // The base is created when missing, so a new project yields an empty list rather than an
        // error.
        if (!Files.exists(basePath))
            Files.createDirectories(basePath);

        return Files.walk(basePath, maxDepth)
                .filter(path -> !path.startsWith(trashPath))
                .filter(p -> !p.toString().endsWith(File.separator + "history"))
                .filter(p -> !p.toString().contains(File.separator + "history" + File.separator))
                .filter(p -> !p.equals(basePath))
                .parallel()
                .flatMap(path -> {
                    if (Files.isDirectory(path)) {
                        // only directories without a host file are listed as folders
                        if (!Files.exists(path.resolve("api-host.json"))) {
                            // The relative form comes from removing the base path text, which
                            // keeps the leading separator; for example, base/folderA becomes
                            // /folderA.
                            String filePath = path.toString().replace(basePath.toString(), "");
                            return Stream.of(filePath);
                        } else {
                            return Stream.empty();
                        }
                    } else if (path.endsWith(controller.getFileName())) {
                        try {
                            Host found = getHostFromDirectory(path);
                            String title = found.getTitle();
                            // Worked example: base/folderA/abc/api-host.json with title Orders
                            // first loses the base, then /abc, then has api-host.json replaced by
                            // the title, giving /folderA/Orders. The suffix then yields
                            // /folderA/Orders.abc.api-host.
                            String filePath = path.toString().replace(basePath.toString(), "")
                                    .replace(File.separator + found.getId(), "")
                                    .replace("api-host.json", title) + "." + found.getId() + ".api-host";

                            return Stream.of(filePath);
                        } catch (IOException e) {
                            LOG.error("Error getting host from path: " + path, e);
                        }
                    }
                    return Stream.empty();
                })
                .collect(Collectors.toList());

    }

    /**
     * Resolves a display path such as folderA/Orders: the last name is taken as a host title and
     * searched among hosts up to two levels below the parent folder. The first match is returned
     * tagged HostModel. No match gives 400, and so does a path outside the project or a read
     * error, with the error message.
     */
    public static void getModelByPath(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        try {
            String path = routingContext.request().getParam("path");
            String parentPath = "";
            // A bare title has no parent, so the search then starts at the project root, given by
            // an empty relative path.
            if (new File(path).getParent() != null)
                parentPath = new File(path).getParent();

            Optional<Host> first = getAllModelsInPath(resolveInProject(projectId, parentPath), 2)
                    .parallelStream()
                    .filter(host -> host.getTitle().equals(new File(path).getName()))
                    .findFirst();
            if (first.isPresent()) {
                Host model = first.get();
                model.setObjectType("HostModel");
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
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Reads every file named api-host.json within maxDepth levels of path, with path itself as
     * level 0, so depth 2 covers hosts in its direct child directories. Files that fail to parse
     * are logged and skipped, while a failure to start the walk is thrown to the caller.
     */
    private static List<Host> getAllModelsInPath(Path path, int maxDepth) throws IOException {
        return Files.walk(path, maxDepth)
                .filter(file -> file.endsWith("api-host.json"))
                .parallel()
                .flatMap(file -> {
                    try {
                        return Stream.of(ObjectMapper.getMapper()
                                .readValue(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Host.class));
                    } catch (IOException exc) {
                        LOG.error("Error retrieving host model: ", exc);
                    }
                    return Stream.empty();
                })
                .collect(Collectors.toList());
    }


    /**
     * Creates the folder <directory>/<name> inside the project, with directory defaulting to /
     * when absent, and echoes both values. A path outside the project or a creation failure gives
     * 400 with an error naming the path.
     */
    public static void createDirectory(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String name = request.getString("name");
        String directory = request.getString("directory");
        directory = directory != null ? directory : "/";

        try {
            // The joined path passes through resolveInProject, so a name that would climb out of
            // the project ends in the 400 branch.
            Path path = resolveInProject(projectId, directory.concat("/").concat(name));
            Files.createDirectories(path);

            response.put("directory", directory);
            response.put("name", name);

        } catch (IOException noNewDirs) {
            String errorMessage = String.format("Unable to resolve path: '%s/%s'", directory, name);
            statusCode = HttpResponseStatus.BAD_REQUEST.code();
            response = new ErrorResponse("0", errorMessage, request, noNewDirs).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }


    /**
     * Moves a folder or a host into the folder targetPath. The last name in originPath is the
     * item's display name. The move is refused when the target already holds a host with that
     * title within two levels, or a direct child entry with that name. A folder is moved whole; a
     * host is addressed by its parent folder plus title, and its id directory is moved.
     */
    public static void move(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String originPath = request.getString("originPath");
        String targetPath = request.getString("targetPath");
        String projectId = routingContext.request().headers().get("project-id");

        // Both paths are resolved before the try but checked inside it, so a path leaving the
        // project ends in the 400 branch.
        Path target = controller.getWorkingDirectory(projectId, targetPath);
        Path origin = controller.getWorkingDirectory(projectId, originPath);

        try {
            requireInProject(projectId, target);
            requireInProject(projectId, origin);
            String oldTitle = Paths.get(originPath).getFileName().toString();

            long countSameFiles = getAllModelsInPath(target, 2)
                    .stream()
                    .filter(host -> host.getTitle().equals(oldTitle))
                    .count();

            // Depth 1 lists only the target's direct children; the target itself is filtered out
            // so its own name never counts.
            long countSameDirectories = Files.walk(target, 1)
                    .filter(dir -> !dir.equals(target))
                    .filter(dir -> dir.getFileName().toString().equals(oldTitle))
                    .count();

            if ((countSameFiles + countSameDirectories) != 0)
                throw new IOException("An item or folder with that name already exists in that directory");

            if (Files.isDirectory(origin)) {
                // The folder keeps its name under the target; for example, moving a/b into c
                // yields c/b.
                Files.move(origin, target.resolve(origin.getFileName()));
            } else {
                Optional<Host> first = getAllModelsInPath(origin.getParent(), 2).stream()
                        .filter(model -> model.getTitle().equals(oldTitle))
                        .findFirst();
                if (!first.isPresent())
                    throw new IOException("No such file available");
                Host model = first.get();
                // Host directories are named by id, so the real directory is the origin's parent
                // joined with the found id.
                Path hostPath = origin.getParent().resolve(model.getId());
                Files.move(hostPath, target.resolve(hostPath.getFileName()));
            }
        } catch (IOException ioEx) {
            statusCode = HttpResponseStatus.BAD_REQUEST.code();
            response = new ErrorResponse("", ioEx.getMessage(), request, ioEx).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * For a folder, the rename moves oldPath to newPath. For a host, the last name of oldPath is
     * the current title, and the matching host beside it takes the last name of newPath as its new
     * title. update then writes it back and refuses a title already used by a sibling host. Any
     * IOException gives 400 with a generic message.
     */
    public static void rename(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String oldPath = request.getString("oldPath");
        String newPath = request.getString("newPath");
        try {
            // A path that is not an existing directory, including a display path such as
            // folderA/Orders, is handled as a host rename.
            if (Files.isDirectory(resolveInProject(projectId, oldPath)))
                Files.move(resolveInProject(projectId, oldPath),
                        resolveInProject(projectId, newPath));
            else {
                String oldTitle = Paths.get(oldPath).getFileName().toString();
                String newTitle = Paths.get(newPath).getFileName().toString();

                Optional<Host> first = getAllModelsInPath(resolveInProject(projectId, oldPath).getParent(), 2)
                        .stream()
                        .filter(host -> host.getTitle().equals(oldTitle))
                        .findFirst();

                if (!first.isPresent())
                    throw new IOException("No such file available");
                Host newModel = first.get();
                newModel.setTitle(newTitle);
                ApiHostController.update(projectId, newModel);
            }

        } catch (IOException ioEx) {
            statusCode = HttpResponseStatus.BAD_REQUEST.code();
            response = new ErrorResponse("", "Unable to rename file or folder", request, ioEx).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Copies the host named by the display path parameter under the title from the title
     * parameter. The first host beside it with the old title gets the new title and a fresh id,
     * and is written to a new id directory in the same folder. Each of its resources is then
     * duplicated onto the new host, along with that resource's requests. A folder path or an
     * unknown title changes nothing and still answers 200; IO failures give 400.
     */
    public static void duplicate(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String toDuplicate = routingContext.request().getParam("path");
        String title = routingContext.request().getParam("title");
        String projectId = routingContext.request().headers().get("project-id");

        try {
            if (!Files.isDirectory(resolveInProject(projectId, toDuplicate))) {
                String oldTitle = Paths.get(toDuplicate).getFileName().toString();
                String newTitle = Paths.get(title).getFileName().toString();
                Optional<Host> first = getAllModelsInPath(resolveInProject(projectId, toDuplicate).getParent(), 2)
                        .stream()
                        .filter(host -> host.getTitle().equals(oldTitle))
                        .findFirst();

                if (first.isPresent()) {
                    Host original = first.get();
                    String originalId = original.getId();
                    // duplicate refers to the same object as original, which is why the original
                    // id is saved first for the resource lookup below.
                    Host duplicate = original;
                    duplicate.setTitle(newTitle);
                    duplicate.setId(hashids.encode(System.currentTimeMillis()));
                    String newPath = Paths.get(toDuplicate).getParent().resolve(duplicate.getId()).toString();

                    Path hostPath = resolveInProject(projectId, newPath);
                    Files.createDirectories(hostPath);
                    Path hostFile = hostPath.resolve(controller.getFileName());

                    BufferedWriter writer = Files.newBufferedWriter(hostFile, StandardCharsets.UTF_8);
                    writer.write(Json.encodePrettily(duplicate));

                    writer.close();

                    // Resources are read by the saved original id and written under the new host
                    // id. Each duplicated resource's id is then used to attach the copied
                    // requests.
                    ResourceRoutes.getResourcesFromHost(projectId, originalId).forEach(resource -> {
                        String resourceId = resource.id;
                        Resource duplicateResource = ResourceRoutes.duplicate(projectId, resource, duplicate.getId());
                        RequestRoutes.getRequestsFromResource(projectId, resourceId).forEach(request -> {
                            RequestRoutes.duplicate(projectId, request, duplicateResource.id);
                        });
                    });
                }
            }
        } catch (IOException ioEx) {
            statusCode = HttpResponseStatus.BAD_REQUEST.code();
            response = new ErrorResponse("", "Unable to move to duplicate: " + toDuplicate, null, ioEx).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Moves a host or folder into the project's trash folder under the name <id>-<millis>. The
     * target is the parent of the path parameter, joined with the id parameter unless that is the
     * text undefined. A target holding no api-host.json is treated as a folder: for each host
     * inside, a move of the controller path for its id into trash is attempted, and that host's
     * resources are deleted. The resources of the id are deleted before the final move, and a
     * failed move or containment check gives 400.
     */
    public static void moveToTrash(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String toDelete = routingContext.request().getParam("path");
        String id = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");

        // getParent drops the last name of the display path; for example, folderA/Orders becomes
        // folderA, and the id then selects the host directory inside it.
        Path toDeletePath = controller.getWorkingDirectory(projectId, toDelete).getParent();

        if(!id.equals("undefined"))
            toDeletePath = toDeletePath.resolve(id);

        Path trashDirectory = controller.getWorkingDirectory(projectId, "").resolve("trash");

        try {
            requireInProject(projectId, toDeletePath);
            // A target without its own host file counts as a folder, and this also holds when the
            // target does not exist.
            boolean isDirectory = !Files.exists(toDeletePath.resolve(controller.getFileName()));

            if (isDirectory) {
                List<Host> allModelsInPath = getAllModelsInPath(toDeletePath, 999);
                allModelsInPath.forEach(host -> {
                    Path hostPath = controller.getWorkingDirectory(projectId, host.getId());
                    try {
                        // A failure here is swallowed so the remaining hosts and the resource
                        // deletion still run.
                        Files.move(hostPath, requireInProject(projectId, trashDirectory.resolve(id + "-" + System.currentTimeMillis())));
                    } catch (IOException ignore) {}
                    ResourceRoutes.deleteByHost(projectId, host.getId());
                });
            }
            // Created on first use so the final move has a destination folder.
            if (!Files.exists(trashDirectory))
               Files.createDirectories(trashDirectory);

            //delete all resources for current host
            ResourceRoutes.deleteByHost(projectId, id);
            // The millisecond suffix keeps repeated deletions of the same id apart in trash,
            // giving names such as abc-<millis>.
            Files.move(toDeletePath, requireInProject(projectId, trashDirectory.resolve(id + "-" + System.currentTimeMillis())));

        } catch (IOException ioEx) {
            statusCode = HttpResponseStatus.BAD_REQUEST.code();
            response = new ErrorResponse("", "Unable to move to trash: " + toDelete, null, ioEx).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }


}
