/*
 * Serves playbooks stored as play-book.json, one directory per playbook named by its id, under
 * play-books in the project's location. Every handler reaches that directory through
 * getWorkingDirectory, which rejects ids that normalise to a path outside play-books. create mints
 * an id from the current time, update overwrites the file with the request body, and delete moves
 * the directory into play-books/trash. The listing methods scan the direct sub-directories except
 * trash and log unreadable entries instead of failing.
 */
package nl.sellavik.receivePorts;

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
import java.util.List;

import josf.model.base.Playbook;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;

import org.hashids.Hashids;

import webApp.Starter;

/**
 * This class contains change requests for play books. All actions are local persisted json files
 * defined per playbook. This will contain all actions related to reading writing and deleting playbooks. Play books
 * are read from and written to a play-book.json file in a directory per playbook
 */
public class PlayBookRoutes
{
    /**
     * Ids come only from the creation millisecond, so two creates in the same millisecond get the
     * same id and directory.
     */
    private static Hashids hashids = new Hashids("play-book", 3, "abcdefghijklmnopqrstuvwxyz1234567890");
    private static String fileName = "play-book.json";
    private static Logger LOG = Logger.getLogger(PlayBookRoutes.class);

    /**
     * The generated id is put into the body before writing, so the stored file carries its own id,
     * and only that id is returned. The body is written as sent, without being mapped to Playbook.
     */
    public static void create(RoutingContext routingContext)
    {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String  projectId = routingContext.request().headers().get("project-id");
        String id = hashids.encode(System.currentTimeMillis());
        request.put("id", id);
        response.put("id", id);
        Path workingDirectory = getWorkingDirectory(projectId, id) ;
        try
        {
            Files.createDirectories(workingDirectory);
            Path playBookFile = workingDirectory.resolve(fileName);
            BufferedWriter writer = Files.newBufferedWriter(playBookFile, StandardCharsets.UTF_8);
            writer.write(request.toString());
            writer.close();
        }
        catch (IOException writeError)
        {
            statusCode = 500;
            // The IOException detail is replaced by a fixed message.
            response = new ErrorResponse("0", "Write error on the playbook directory").getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Deletes by moving play-books/<id> to play-books/trash/<id>. Files.move throws an IOException
     * when the source is missing or that trash entry already exists, and both cases are answered
     * with 400.
     */
    public static void delete(RoutingContext routingContext)
    {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String  projectId = routingContext.request().headers().get("project-id");
        String id = routingContext.request().getParam("id");
        Path workingDirectory = getWorkingDirectory(projectId, id) ;
        try
        {
            Path from = workingDirectory;
            Path to  = workingDirectory.getParent().resolve("trash").resolve(id);
            Files.createDirectories(workingDirectory.getParent().resolve("trash"));
            Files.move(from, to);
            response.put("status", "OK");
        }
        catch (IOException noSuchFile)
        {
            statusCode = 400;
            response = new ErrorResponse("0", "Unable to remove the playbook").getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Reserialises the Playbook with the shared mapper, so the response reflects the model's
     * fields rather than the raw file text. A missing or unreadable file gives 400.
     */
    public static void read(RoutingContext routingContext)
    {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String id = routingContext.request().getParam("id");
        JsonObject response;
        try
        {
            Playbook playbook = readById(id, projectId);
            byte[] playBookBytes = ObjectMapper.getMapper().writeValueAsBytes(playbook);
            response = new JsonObject(new String(playBookBytes, StandardCharsets.UTF_8));
        }
        catch (IOException noSuchFile)
        {
            statusCode = 400;
            response = new ErrorResponse("0", "Unable to retrieve the requested play book").getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Resolves play-books/<id>/play-book.json directly, so a playbook moved to trash is not found
     * here; IOException goes to the caller.
     */
    public static Playbook readById(String id, String projectId) throws IOException {
        Path workingDirectory = getWorkingDirectory(projectId, id);
        Playbook playbook = ObjectMapper.getMapper().readValue(workingDirectory.resolve(fileName).toFile(), Playbook.class);
        return playbook;
    }

    /**
     * Always 200; the list is empty when nothing can be read.
     */
    public static void readAll(RoutingContext routingContext)
    {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        List<Playbook> response = readAll(projectId);
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * listFiles returns null when play-books does not exist, which yields an empty list. A
     * directory whose play-book.json is missing or unreadable is logged and left out.
     */
    public static List<Playbook> readAll(String projectId)
    {
        List<Playbook> playbooks = new ArrayList<>();
        Path workingDirectory = getWorkingDirectory(projectId,"") ;
        File[] directories = workingDirectory.toFile().listFiles(File::isDirectory);
        if (directories != null)
        {
            for (File directory : directories)
            {
                if (!directory.getName().equals("trash"))
                {
                    try
                    {
                        Playbook playbook = ObjectMapper.getMapper().readValue(directory.toPath().resolve(fileName).toFile(), Playbook.class);
                        playbooks.add(playbook);
                    }
                    catch (IOException readError)
                    {
                        LOG.error(readError);
                    }
                }
            }
        }
        return playbooks;
    }

    /**
     * Uses the same scan as readAll, keeping a playbook when any of its play lists has at least
     * one of the given tags in its inclusion tag list. Example: tags {smoke} keep a playbook whose
     * second play list includes [smoke, login]. An empty tags array matches nothing.
     */
    public static List<Playbook> findPlaybooksByTags(String projectId,  String[] tags){
        List<Playbook> playbooks = new ArrayList<>();
        Path workingDirectory = getWorkingDirectory(projectId,"") ;
        File[] directories = workingDirectory.toFile().listFiles(File::isDirectory);
        if (directories != null)
        {
            for (File directory : directories)
            {
                if (!directory.getName().equals("trash"))
                {
                    try
                    {
                        Playbook playbook = ObjectMapper.getMapper().readValue(directory.toPath().resolve(fileName).toFile(), Playbook.class);
                        boolean hasMatchingTag  = playbook.getPlayLists().stream()
                                .anyMatch(playlist -> {
                                    List<String> tagList = playlist.getInclusion().getTagList();
                                    return Arrays.stream(tags).anyMatch( tagList::contains );
                                });
                        if(hasMatchingTag) playbooks.add(playbook);
                    }
                    catch (IOException readError)
                    {
                        LOG.error(readError);
                    }
                }
            }
        }
        return playbooks;
    }

    /**
     * The id is taken from the body, not from a path parameter. The directory must already exist,
     * or newBufferedWriter fails and the answer is 500. The file is read back so the response
     * shows what was stored.
     */
    public static void update(RoutingContext routingContext)
    {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response;
        String projectId = routingContext.request().headers().get("project-id");
        String id = request.getString("id");
        Path workingDirectory = getWorkingDirectory(projectId, id) ;
        try
        {
            Path playBookFile = workingDirectory.resolve(fileName);
            BufferedWriter writer = Files.newBufferedWriter(playBookFile, StandardCharsets.UTF_8);
            writer.write(request.toString());
            writer.close();
            byte[] playBook = Files.readAllBytes(workingDirectory.resolve(fileName));
            response = new JsonObject(new String(playBook));
        }
        catch (IOException writeError)
        {
            statusCode = 500;
            response = new ErrorResponse("0", "Write error on the playbook directory").getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * An empty id gives play-books itself, which the listing methods rely on. Normalising both
     * paths before the prefix check makes an id such as ../x, which would leave play-books, throw
     * IllegalArgumentException.
     */
    private static Path getWorkingDirectory(String projectId, String id)
    {
        String location = Starter.getWorkspace().getProject(projectId).getLocation() ;
        Path baseDirectory = Paths.get(location, "play-books");
        Path workingDirectory = Paths.get(location,"play-books", id);
        if (!workingDirectory.normalize().startsWith(baseDirectory.normalize())) {
            throw new IllegalArgumentException("Invalid playbook id");
        }
        return workingDirectory;
    }
}
