/*
 * Stores API resources as JSON files, one directory per resource id under the project's
 * apis/resources folder, each directory holding resource.json. Each handler reads the project id
 * from the project-id header and passes it, with an id, through getWorkingDirectory, which builds
 * the folder path and refuses ids that lead outside it. Create and update both write through
 * createOrUpdate. Reads either open one directory or scan all of them, skipping the trash folder
 * and, in the tree walks, any history folders. Deletion moves a resource directory into that trash
 * folder after its linked requests are removed.
 */
package nl.sellavik.receivePorts.api;

import com.fasterxml.jackson.core.JsonProcessingException;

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
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.StorableObjectModel;
import josf.model.apiModelling.Resource;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.StringUtils;

import nl.sellavik.models.ErrorResponse;

import org.hashids.Hashids;

import webApp.Starter;

/**
 * Resource routes to arrange functionality to CRUD resources from disk
 */
public class ResourceRoutes {

    /**
     * Turns the current time and a random number into a short string id; the salt, the minimum
     * length of 3 and the alphabet fix the form of every id made from now on, but ids already on
     * disk stay as they are.
     */
    private static Hashids hashids = new Hashids("resource", 3, "acefghkopqrstxy123456789");
    /**
     * Name of the JSON file inside each resource directory; every read, scan and write uses it, so
     * renaming it hides resources already stored.
     */
    private static String fileName = "resource.json";
    private static Logger LOG = Logger.getLogger(ResourceRoutes.class.getName());

    /**
     * Creates a resource file on disk using Json input request
     *
     * @param routingContext
     */
    public static void create(RoutingContext routingContext) {
        // Shares createOrUpdate with update: an id in the body is kept and its resource.json is
        // overwritten, while a body without an id gets a newly generated id.
        createOrUpdate(routingContext, true);
    }

    /**
     * Updates a resource file on disk using Json input request
     *
     * @param routingContext
     */
    public static void update(RoutingContext routingContext) {
        // Same path as create: the body's id picks the directory to write, and a body without an
        // id makes a new resource rather than failing.
        createOrUpdate(routingContext, false);
    }

    /**
     * Read an individual resource file
     *
     * @param routingContext
     */
    public static void read(RoutingContext routingContext) {
        int statusCode = 200;
        // parse id from router
        String resourceId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");
        JsonObject response;

        // A blank id, an id that resolves outside the resources folder, a missing directory or an
        // unreadable file all end in the catch below with a 422.
        try {
            if (StringUtils.IsNullBlankOrEmtpy(resourceId))
                throw new IllegalArgumentException("Provide a resource ID to retrieve");

            Path workingDirectory = getWorkingDirectory(projectId, resourceId);
            if (!Files.exists(workingDirectory))
                throw new IllegalArgumentException(String.format("Unable to find host with ID `%s`", resourceId));


            Path resourceFile = workingDirectory.resolve(fileName);
            // The file is returned as its raw JSON object rather than mapped through Resource, so
            // every stored field is sent back.
            response = new JsonObject(new String(Files.readAllBytes(resourceFile)));

        } catch (IOException | IllegalArgumentException e) {
            response = new ErrorResponse("1", "Error reading host file", resourceId, e).getErrorResponse();
            statusCode = 422;
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Read an individual resource file
     *
     * @param projectId
     * @param resourceId
     */
    public static Resource read(String projectId, String resourceId) {

        // Unlike the handler, this lookup walks the whole resources tree and takes the first
        // resource.json, outside trash and history folders, whose parent directory is named
        // resourceId; for id "abc", apis/resources/abc/resource.json matches and
        // apis/resources/trash/abc/resource.json does not.
        try {
            Path basePath = getWorkingDirectory(projectId, "");
            Path trashPath = basePath.resolve("trash");
            Optional<Path> foundHost;
            try (Stream<Path> walk = Files.walk(basePath)) {
                foundHost = walk
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(path -> !path.equals(basePath))
                    .filter(path -> path.endsWith(fileName))
                    .filter(path -> path.getParent().getFileName().toString().equals(resourceId))
                    .parallel()
                    .findFirst();
            }
            // A missing match is turned into an IOException, so not-found, read and parse errors
            // all log and return null; callers must check for null.
            return ObjectMapper.getMapper().readValue(foundHost.orElseThrow(IOException::new).toFile(), Resource.class);
        } catch (IOException hostNotFound) {
            LOG.error(hostNotFound);
            return null;
        }
    }


    /**
     * Read all resources of a host
     *
     * @param routingContext
     */
    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        // parse id from router
        String hostId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");
        JsonObject response;

        // Only a blank id gives a 422 here: getResources skips unreadable files itself, so an
        // unknown host answers 200 with an empty list.
        try {
            if (StringUtils.IsNullBlankOrEmtpy(hostId))
                throw new IllegalArgumentException("Provide a host ID to retrieve");

            List<Resource> allResources = getResources(projectId, hostId);

            response = new JsonObject();
            // The body has the shape {"resources": [...]}.
            response.put("resources", allResources);

        } catch (IllegalArgumentException e) {
            response = new ErrorResponse("1", "Error reading request file", hostId, e).getErrorResponse();
            statusCode = 422;
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));


    }

    /**
     * Read all resources of a host as storable objects
     *
     * @param routingContext
     */
    public static void readStorableObjectResources(RoutingContext routingContext) {
        int statusCode = 200;
        // parse id from router

        String projectId = routingContext.request().headers().get("project-id");
        // The host id comes from the hostId path parameter here, not id, and is not checked for
        // blank; an unmatched id yields an empty array.
        String hostId = routingContext.request().getParam("hostId");

        // Each resource is reduced to its id, title and description, tagged with object type
        // "resource".
        Stream<StorableObjectModel> resources = getResources(projectId, hostId).stream()
                .parallel()
                .map(resource -> {
                    StorableObjectModel model = new StorableObjectModel();
                    model.setId(resource.id);
                    model.setTitle(resource.title);
                    model.setDescription(resource.description);
                    model.setObjectType("resource");
                    return model;
                });

        Buffer response = Buffer.buffer();
        try {
            // The stream is consumed only here; if serialization fails the status becomes 422 and
            // the body stays empty.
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
     * Lists only the direct subdirectories of the resources folder, skips trash, and parses each
     * one's resource.json; a missing, unreadable or unparsable file is printed and that directory
     * skipped. A missing folder makes listFiles return null, which gives an empty list.
     */
    private static List<Resource> getResources(String projectId, String hostId) {
        Path workingDirectory = getWorkingDirectory(projectId, "");
        List<Resource> allResources = new ArrayList<>();
        File[] directories = workingDirectory.toFile().listFiles(File::isDirectory);
        if (directories != null) {
            for (File directory : directories) {
                if (directory.getName().equals("trash")) {
                    continue;
                }
                try {
                    byte[] encoded = Files.readAllBytes(directory.toPath().resolve(fileName));
                    Resource resource = ObjectMapper.getMapper()
                            .readValue(new String(encoded, StandardCharsets.UTF_8), Resource.class);
                    allResources.add(resource);
                } catch (IOException readError) {
                    System.out.println(readError);
                }
            }
        }

        // Host filtering happens after every file is read: a resource with apiHostId "h1" is kept
        // only when hostId is "h1".
        allResources = allResources.stream().filter(resource -> resource.apiHostId.equals(hostId))
                .collect(Collectors.toList());
        return allResources;
    }


    /**
     * Read all resources
     *
     * @param routingContext
     */
    public static void readAllV3(RoutingContext routingContext) {
        // Returns every resource in the project regardless of host, always with 200, because
        // readAllModelsV3 reports failures by logging and returning fewer or no items.
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");


        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModelsV3(projectId)));
    }

    /**
     * Walks the whole resources tree, not just one level, skipping trash and history folders, and
     * parses every remaining regular file as a Resource. A file that fails to parse is logged and
     * dropped by returning an empty stream from flatMap; a failure to start the walk gives an
     * empty list.
     */
    public static List<Resource> readAllModelsV3(String projectId) {
        Path root = getWorkingDirectory(projectId, "");
        final Path trashPath = root.resolve("trash");
        try {
            return Files.walk(root)
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(p -> !Files.isDirectory(p)) // not a directory
                    .flatMap(modelPath -> {
                        try {
                            Resource model = ObjectMapper.getMapper().readValue(
                                    modelPath.toFile(),
                                    Resource.class
                            );
                            return Stream.of(model);
                        } catch (IOException e) {
                            LOG.error("Error retrieving models from resources: ", e);
                            return Stream.empty();
                        }
                    })
                    .collect(Collectors.toList());
        } catch (IOException readError) {
            LOG.error("Error retrieving models from resources: ", readError);
            return Collections.emptyList();
        }
    }


    /**
     * Removes a resource by moving it to the trash folder
     *
     * @param routingContext
     */
    public static void delete(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");

        // A bad id and a failed move both answer 400 with the exception message; success answers
        // {"status": "OK"}.
        try {
            String id = routingContext.request().getParam("id");
            deleteResource(projectId, id);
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
     * Moves the resource directory to trash/<id> beside it: resources/abc goes to
     * resources/abc/../trash/abc, which the filesystem resolves to resources/trash/abc. The trash
     * folder is created first so the move has a parent directory.
     */
    private static void deleteResource(String projectId, String id) throws IOException {
        Path from = getWorkingDirectory(projectId, id);
        Path to = from.resolve("../trash").resolve(id);
        Files.createDirectories(from.resolve("../trash"));
        // This check runs before deleteByResource, so an id already present in trash stops the
        // delete before any linked request is removed or anything moved.
        if (Files.exists(to)) {
            throw new IOException("Resource file already present in trash folder");
        }
        RequestRoutes.deleteByResource(projectId, id);
        Files.move(from, to);
    }

    /**
     * Resolves <project location>/apis/resources/<id>, where an empty id gives the resources
     * folder itself, which the listing methods use. Both paths are normalized before comparing: id
     * "../x" normalizes to apis/x and throws IllegalArgumentException, while "abc" passes.
     */
    private static Path getWorkingDirectory(String projectId, String id) {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        Path base = Paths.get(location, "apis", "resources");
        Path directory = base.resolve(id);
        if (!directory.normalize().startsWith(base.normalize()))
            throw new IllegalArgumentException(String.format("Invalid resource ID `%s`", id));
        return directory;
    }

    private static void createOrUpdate(RoutingContext routingContext, boolean create) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();

        String projectId = routingContext.request().headers().get("project-id");

        try {

            // A body that does not map to Resource raises a Jackson exception, which is an
            // IOException, so it ends in the 422 branch.
            Resource resource = ObjectMapper.getMapper().readValue(request.toString(), Resource.class);

            // A resource must name its host, since getResources and deleteByHost pick resources by
            // apiHostId.
            if (StringUtils.IsNullBlankOrEmtpy(resource.apiHostId))
                throw new IllegalArgumentException("Unable to create a path without a host file.");

            // Only a null id triggers generation; any id given in the body is used as the
            // directory name after the path check below.
            if (resource.id == null) {
                resource.id = hashids.encode(System.currentTimeMillis(), new Random().nextInt(1000));
            }

            Path workingDirectory = getWorkingDirectory(projectId, resource.id);
            Files.createDirectories(workingDirectory);
            Path resourceFile = workingDirectory.resolve(fileName);
            // The reply is the resource as Vert.x encodes it, and the same text is written to
            // disk, so the response matches the stored file.
            response = new JsonObject(Json.encode(resource));

            // The default open options truncate an existing file, so an update replaces the whole
            // stored document rather than merging into it.
            BufferedWriter writer = Files.newBufferedWriter(resourceFile, StandardCharsets.UTF_8);
            writer.write(response.toString());
            writer.close();

        } catch (IOException | IllegalArgumentException e) {
            // The error response carries the original request body back to the caller.
            response = new ErrorResponse("1", "Resource file request incorrect", request, e).getErrorResponse();
            statusCode = 422;
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Trashes every resource of the host one at a time; a failure on one resource is logged and
     * the rest are still moved.
     */
    public static void deleteByHost(String projectId, String hostId) {
        List<Resource> resources = getResources(projectId, hostId);
        resources.forEach(resource -> {
            try {
                deleteResource(projectId, resource.id);
            } catch (IOException | IllegalArgumentException fileExists) {
                LOG.error("Error during deleting host.", fileExists);
            }
        });

    }

    public static List<Resource> getResourcesFromHost(String projectId, String hostId) {
        return getResources(projectId, hostId);
    }

    /**
     * Changes the passed resource in place: gives it a new generated id and sets its apiHostId to
     * originalId, then writes it with the Jackson mapper. Write errors are only logged, and the
     * resource is still returned with its new id even if nothing was saved.
     */
    public static Resource duplicate(String projectId, Resource resource, String originalId) {
        resource.id = hashids.encode(System.currentTimeMillis(), new Random().nextInt(1000));
        resource.apiHostId = originalId;
        // This call is outside the try, so an IllegalArgumentException from the path check reaches
        // the caller instead of being logged.
        Path workingDirectory = getWorkingDirectory(projectId, resource.id);
        try {
            Files.createDirectories(workingDirectory);
            Path resourceFile = workingDirectory.resolve(fileName);

            BufferedWriter writer = Files.newBufferedWriter(resourceFile, StandardCharsets.UTF_8);
            writer.write(ObjectMapper.getMapper().writeValueAsString(resource));
            writer.close();

        } catch (IOException e) {
            LOG.error("Error duplicating resource.", e);
        }
        return resource;
    }
}
