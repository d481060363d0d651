/*
 * Vert.x handlers for the stored browser network mocks of a project, all backed by one shared
 * JsonStorableObjectController. A static block configures that controller to read and write
 * mock.json files under the mocks directory. The HTTP handlers take the project from the
 * "project-id" header, do their file or controller work and end with a JSON body: 200 on success,
 * or 400 or 422 with an ErrorResponse. The two WebSocket handlers find a TestContext in
 * Starter.contextMap by the ctxId parameter, answer 404 when there is none, and hand the socket to
 * a MockRecorder. During debugging the interceptor kept on the context's web AUT is shared state,
 * so stopInterceptor runs before each new mock is attached and again when the socket closes.
 */
package josf.mock;

import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.mock.BrowserNetworkMock;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.JsonStorableObjectController;

import org.openqa.selenium.devtools.NetworkInterceptor;

import webApp.Starter;

/**
 * Routes of the mock collection of a project, and the WebSockets that record browser traffic or
 * debug a stored mock against it. Each mock is stored as mocks/[folder/]&lt;id&gt;/mock.json.
 */
public class MockRoutes {
    private static Logger LOG = Logger.getLogger(MockRoutes.class.getName());
    /**
     * Every handler uses this one controller; its file name, directory and model class are set
     * once in the static block below, when the class is first loaded.
     */
    private static JsonStorableObjectController controller = new JsonStorableObjectController();

    static {
        // This file name is also what getAllModelPaths and move look for to tell a mock's own
        // folder from a plain folder.
        controller.setFileName("mock.json");
        controller.setObjectDirectory("mocks");
        controller.setModelClass(BrowserNetworkMock.class);
    }

    /**
     * Lists folders and mocks relative to the mock collection, excluding trash. Folders holding a
     * mock.json are not listed; the mock is listed instead as "&lt;folder&gt;/&lt;title&gt;.&lt;id&gt;.mock".
     */
    public static void getDirectoryStructure(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");

        // If reading fails, the whole body is replaced by the error response, so no partial list
        // is ever sent.
        try {
            response.put("listOfFiles", getAllModelPaths(projectId));
        } catch (IOException e) {
            statusCode = 400;
            response = new ErrorResponse("0", "Unable to read the mock directory ").getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    private static List<String> getAllModelPaths(String projectId) throws IOException {
        Path basePath = controller.getWorkingDirectory(projectId, "");
        Path trashPath = basePath.resolve("trash");
        // The root is created on first listing so that Files.walk has a directory to walk and an
        // empty project gives an empty list.
        if (!Files.exists(basePath)) {
            Files.createDirectories(basePath);
        }
        List<BrowserNetworkMock> mocks = controller.collectStorableObjects(projectId);
        // Indexes mocks by id for the walk below; when two mocks share an id, the first one
        // collected is kept.
        Map<String, BrowserNetworkMock> mocksById = mocks.stream()
                .collect(Collectors.toMap(BrowserNetworkMock::getId, Function.identity(), (first, second) -> first));

        // The walk stream holds open directory handles, so it is closed by try-with-resources.
        try (Stream<Path> paths = Files.walk(basePath)) {
            // Everything under trash and the root itself are left out; listed paths are made
            // relative by removing the root's text from them.
            return paths.filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.equals(basePath))
                    .flatMap(path -> {
                        if (Files.isDirectory(path)) {
                            // A folder holding a mock.json is that mock's own folder, so it is not
                            // listed; the mock file is listed in its place.
                            if (!Files.exists(path.resolve(controller.getFileName()))) {
                                return Stream.of(path.toString().replace(basePath.toString(), ""));
                            }
                        } else if (path.endsWith(controller.getFileName())) {
                            // The parent folder's name is the mock id; a mock.json whose id is not
                            // among the collected mocks is not listed.
                            BrowserNetworkMock found = mocksById.get(path.getParent().getFileName().toString());
                            if (found != null) {
                                String filePath = path.toString().replace(basePath.toString(), "")
                                        .replace(File.separator + found.getId(), "")
                                        .replace(controller.getFileName(), found.getTitle())
                                        + "." + found.getId() + ".mock";
                                return Stream.of(filePath);
                            }
                        }
                        return Stream.empty();
                    })
                    .collect(Collectors.toList());
        }
    }

    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        // No error is caught here, so the response is sent with status 200 and every stored mock
        // of the project as a JSON array.
        List<BrowserNetworkMock> mocks = controller.collectStorableObjects(projectId);

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(mocks));
    }

    public static void create(RoutingContext routingContext) {
        createOrUpdate(routingContext, true);
    }

    public static void update(RoutingContext routingContext) {
        createOrUpdate(routingContext, false);
    }

    /**
     * Create gives the mock a new id and writes it in its own folder at the root of the
     * collection; update overwrites the stored mock with the same id, wherever it is.
     */
    private static void createOrUpdate(RoutingContext routingContext, boolean create) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String request = routingContext.body().asString();
        String response;

        try {
            // The controller parses the raw body into a BrowserNetworkMock; parse or write
            // failures arrive as IOException or IllegalArgumentException and produce a 422 whose
            // error echoes the request.
            BrowserNetworkMock model = controller.createOrUpdate(projectId, request, create);
            response = Json.encodePrettily(model);
        } catch (IOException | IllegalArgumentException e) {
            statusCode = 422;
            response = Json.encodePrettily(new ErrorResponse("0", e.getMessage(), request, e).getErrorResponse());
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(response);
    }

    /**
     * Moves the folder of the mock to the trash of the collection.
     */
    public static void delete(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");

        try {
            // The id comes from the path parameter; on success the body is an empty JSON object.
            controller.moveJsonStorableObjectToTrash(projectId, routingContext.request().getParam("id"));
        } catch (IOException | IllegalArgumentException e) {
            statusCode = 400;
            response = new ErrorResponse("0", e.getMessage()).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Moves a folder, with the mocks in it, to the trash of the collection.
     */
    public static void deleteDirectory(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String directory = routingContext.request().getParam("directory");
        String projectId = routingContext.request().headers().get("project-id");

        // Root and trash are both resolved from an empty directory argument, so they point at the
        // collection of this project.
        Path root = controller.getWorkingDirectory(projectId, "");
        Path trashDirectory = root.resolve("trash");

        try {
            Path toDelete = controller.getWorkingDirectory(projectId, directory);
            // Comparing normalized absolute paths refuses a directory such as "/" or "." that
            // resolves to the whole collection; a path that is not a folder is refused as well,
            // and both cases answer 400.
            if (toDelete.toAbsolutePath().normalize().equals(root.toAbsolutePath().normalize())
                    || !Files.isDirectory(toDelete)) {
                throw new IOException("No such folder available");
            }
            // The millisecond suffix keeps repeated deletions of same-named folders apart in the
            // trash, so "login" becomes "login-<millis>".
            Path trashTarget = trashDirectory.resolve(toDelete.getFileName() + "-" + System.currentTimeMillis());
            // The trash folder may not exist yet; createDirectories does nothing when it already
            // does.
            Files.createDirectories(trashDirectory);
            Files.move(toDelete, trashTarget);
        } catch (IOException | IllegalArgumentException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to move to trash: " + directory, null, ioEx).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    public static void createDirectory(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");

        String name = request.getString("name");
        String directory = request.getString("directory");
        // A missing directory means the root, so the name "auth" alone is passed to the controller
        // as "//auth".
        directory = directory != null ? directory : "/";

        try {
            Path path = controller.getWorkingDirectory(projectId, directory.concat("/").concat(name));
            // Missing parent folders are created too, and a folder that already exists is not an
            // error.
            Files.createDirectories(path);
            response.put("directory", directory);
            response.put("name", name);
        } catch (IOException | IllegalArgumentException noNewDirs) {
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
     * Moves a folder, or a mock addressed by "&lt;folder&gt;/&lt;title&gt;", into the target folder. Refused
     * when a mock or folder with that name is already in the target folder.
     */
    public static void move(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String originPath = request.getString("originPath");
        String targetPath = request.getString("targetPath");
        String projectId = routingContext.request().headers().get("project-id");

        try {
            Path target = controller.getWorkingDirectory(projectId, targetPath);
            Path origin = controller.getWorkingDirectory(projectId, originPath);
            // The last segment of the origin names the item: either a folder name or a mock title.
            String oldTitle = Paths.get(originPath).getFileName().toString();
            List<BrowserNetworkMock> mocks = controller.collectStorableObjects(projectId);

            // Counts mocks with that title whose own folder lies directly inside the target
            // folder.
            long countSameFiles = mocks.stream()
                    .filter(mock -> oldTitle.equals(mock.getTitle()))
                    .filter(mock -> Files.exists(target.resolve(mock.getId()).resolve(controller.getFileName())))
                    .count();
            long countSameDirectories;
            // Depth 1 looks only at the direct children of the target; the target itself is
            // excluded.
            try (Stream<Path> directories = Files.walk(target, 1)) {
                countSameDirectories = directories.filter(dir -> !dir.equals(target))
                        .filter(dir -> dir.getFileName().toString().equals(oldTitle))
                        .count();
            }
            // Either kind of clash refuses the move, so a mock titled "login" cannot go into a
            // folder that already has a subfolder "login".
            if ((countSameFiles + countSameDirectories) != 0) {
                throw new IOException("An item or folder with that name already exists in that directory");
            }

            // A real folder at the origin is moved whole; otherwise the origin is read as a title,
            // and the mock's folder is looked up by id among the origin's siblings.
            if (Files.isDirectory(origin)) {
                Files.move(origin, target.resolve(origin.getFileName()));
            } else {
                // When several mocks in that folder share the title, the first one collected is
                // moved.
                Optional<BrowserNetworkMock> first = mocks.stream()
                        .filter(mock -> oldTitle.equals(mock.getTitle()))
                        .filter(mock -> Files.exists(origin.getParent().resolve(mock.getId()).resolve(controller.getFileName())))
                        .findFirst();
                if (!first.isPresent()) {
                    throw new IOException("No such file available");
                }
                Path mockPath = origin.getParent().resolve(first.get().getId());
                // The mock keeps its id as its folder name in the target, so its stored id stays
                // the same and later lookups still find it.
                Files.move(mockPath, target.resolve(mockPath.getFileName()));
            }
        } catch (IOException | IllegalArgumentException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", ioEx.getMessage(), request, ioEx).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Opens a WebSocket that receives every request/response pair of the browser of the test
     * context until the socket is closed.
     */
    public static void startRecording(RoutingContext routingContext) {
        // The context must already exist; a missing one gets a 404 before any WebSocket upgrade is
        // tried.
        TestContext ctx = Starter.contextMap.get(routingContext.request().getParam("ctxId"));
        if (ctx == null) {
            routingContext.response().setStatusCode(404)
                    .end(new ErrorResponse("0", "Test context not found").getErrorResponse().encode());
            return;
        }

        routingContext.request().toWebSocket(ar -> {
            if (ar.succeeded()) {
                ServerWebSocket socket = ar.result();
                // Each socket gets its own recorder, bound to this context.
                MockRecorder recorder = new MockRecorder(ctx);
                try {
                    recorder.start(socket, routingContext.vertx());
                    // The close handler is attached only after start succeeds, so a failed start
                    // closes the socket without calling stop.
                    socket.closeHandler(closed -> {
                        LOG.debug("Mock recording socket closed");
                        recorder.stop();
                    });
                } catch (ApplicationUnderTestException e) {
                    // Start failures raised by the application under test are written to the
                    // socket as error JSON before it is closed.
                    LOG.error(e);
                    socket.writeTextMessage(new ErrorResponse("0", e.getMessage()).getErrorResponse().encode());
                    socket.close();
                }
            }
        });
    }

    /**
     * Opens a WebSocket for debugging a stored mock. Each text message holds the id of a mock of
     * the project; from then on every browser request is matched against that mock, answered from
     * it when it matches, and its trigger result is written to the socket. Closing the socket stops
     * the interception.
     */
    public static void startDebugging(RoutingContext routingContext) {
        // Unlike the HTTP handlers, this handler takes the project from the projectId request
        // parameter, not from the header.
        String projectId = routingContext.request().getParam("projectId");
        TestContext ctx = Starter.contextMap.get(routingContext.request().getParam("ctxId"));
        if (ctx == null) {
            routingContext.response().setStatusCode(404)
                    .end(new ErrorResponse("0", "Test context not found").getErrorResponse().encode());
            return;
        }

        routingContext.request().toWebSocket(ar -> {
            if (ar.succeeded()) {
                ServerWebSocket socket = ar.result();
                // One recorder serves every message this socket receives.
                MockRecorder recorder = new MockRecorder(ctx);
                socket.textMessageHandler(mockId -> {
                    try {
                        // Trimmed so that surrounding whitespace or a trailing newline in the
                        // message does not change the id looked up.
                        BrowserNetworkMock mock = controller.collectStorableObject(projectId, mockId.trim());
                        // The interceptor of the previously debugged mock is closed before the new
                        // mock is attached, since the web AUT keeps only one interceptor.
                        stopInterceptor(ctx);
                        recorder.debug(socket, mock, ctx);
                    } catch (IOException | IllegalArgumentException | ApplicationUnderTestException e) {
                        LOG.error(e);
                        socket.writeTextMessage(new ErrorResponse("0", e.getMessage()).getErrorResponse().encode());
                    }
                });
                socket.closeHandler(closed -> {
                    LOG.debug("Mock debugging socket closed");
                    stopInterceptor(ctx);
                });
            }
        });
    }

    /**
     * Closes the network interceptor a debug session set on the browser of the context, if any.
     */
    private static void stopInterceptor(TestContext ctx) {
        NetworkInterceptor interceptor = ctx.getWebAUT().getInterceptor();
        if (interceptor != null) {
            // Clearing the field after closing makes a second call a no-op, for example the close
            // handler running after a debug message already stopped it.
            interceptor.close();
            ctx.getWebAUT().setInterceptor(null);
        }
    }
}
