/*
 * Vert.x route handlers that store, list, filter, delete and merge playbook runs as JSON files on
 * disk, under the project's location in play-books/<playbookId>/runs/<runId>/play-book-run.json.
 * Beside each run file sits a meta-data.json summary (a PlayBookRunResult), which the listing
 * methods create lazily and then read back. writeMetadataFile never overwrites an existing
 * summary, so any code that rewrites a run file must call removeMetadataFile first, as merge does.
 * delete moves a run into runs/trash, which listing skips, while deleteDatedRuns removes run
 * directories permanently. Request ids pass through resolveChild so they cannot point outside
 * their parent directory.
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.base.PlayBookRun;
import josf.model.base.PlayListRun;
import josf.model.base.TraditionalTestCase;
import josf.model.gherkin.RanFeature;
import josf.model.gherkin.RanScenario;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.StringUtils;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.playbook.PlayBookRunResult;

import org.apache.commons.io.FileUtils;
import org.hashids.Hashids;

import webApp.Starter;

public class PlayBookRunRoutes {

    /**
     * Turns the current time in milliseconds into a run id of at least three characters, drawn
     * only from lowercase letters and digits.
     */
    private static Hashids hashids = new Hashids("play-book-run", 3, "abcdefghijklmnopqrstuvwxyz1234567890");
    /**
     * Name of the run file inside every run directory; isStoragedFilePredicate also uses it to
     * find run files by suffix.
     */
    private static String fileName = "play-book-run.json";
    private static Logger logger = Logger.getLogger("PlayBookRunRoutes");

    /**
     * CREATE - create a new play book run. Post the JSON playbook
     *
     * @param routingContext
     */
    public static void create(RoutingContext routingContext) {
        int statusCode = 200;
        // The body must be a JSON object; the generated id is written into it so that the stored
        // run carries its own id, which deleteDatedRuns later uses to rebuild the directory path.
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String playbookId = routingContext.request().getParam("playbookId");
        String projectId = routingContext.request().headers().get("project-id");
        String runId = hashids.encode(System.currentTimeMillis());
        request.put("id", runId);
        response.put("id", runId);

        // Only playbookId is checked by resolveChild here; runId comes from hashids, so it holds
        // only letters and digits.
        Path workingDirectory = getWorkingDirectory(projectId, playbookId).resolve("runs").resolve(runId);
        try {
            Files.createDirectories(workingDirectory);
            Path playBookFile = workingDirectory.resolve(fileName);
            BufferedWriter writer = Files.newBufferedWriter(playBookFile, StandardCharsets.UTF_8);
            // secrets are obfuscated before the run is stored
            writer.write((String) StringUtils.obfuscateJsonStringSecret(request.toString(), Logger.getSecrets()));
            writer.close();
            // Must follow the run-file write, because writeMetadataFile returns without doing
            // anything when play-book-run.json does not exist yet.
            writeMetadataFile(workingDirectory);
        } catch (IOException writeError) {
            statusCode = 500;
            // On any IOException the caller gets a 500 error body in place of the id, even if the
            // directory was already created.
            response = new ErrorResponse("0",
                    "Write error on the playbook directory")
                    .getErrorResponse();
        }
        // finally, write the output to the routingContext
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * READ - read an existing play book run.
     *
     * @param routingContext
     */
    public static void read(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String runId = routingContext.request().getParam("runId");
        String playbookId = routingContext.request().getParam("playbookId");
        // getRunDirectory throws IllegalArgumentException for ids that escape or equal their
        // parent; that exception is not caught in this handler.
        Path workingDirectory = getRunDirectory(projectId, playbookId, runId);
        JsonObject response;
        try {
            byte[] playBook = Files.readAllBytes(workingDirectory.resolve(fileName));
            response = new JsonObject(new String(playBook));
        } catch (IOException noSuchFile) {
            // Every read failure, including a run that does not exist, is reported as 400 rather
            // than 404.
            statusCode = 400;
            response = new ErrorResponse("0", "Unable to retrieve the requested play book").getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * READ ALL - read all play book runs for playId.
     *
     * @param routingContext
     */
    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        String playbookId = routingContext.request().getParam("playbookId");
        String projectId = routingContext.request().headers().get("project-id");

        List<PlayBookRunResult> results = readAllPlaybookRuns(playbookId, projectId);

        // finally, write the output to the routingContext
        routingContext.response()
                .setStatusCode(statusCode)
                .end(Json.encode(results));
    }

    /**
     * Lists the immediate subdirectories of runs, skipping the trash folder and any directory
     * without a run file. When runs is missing, listFiles returns null and the result is an empty
     * list. As a side effect, a missing meta-data.json is generated before it is read. A run whose
     * summary cannot be written or read is logged and left out.
     */
    private static List<PlayBookRunResult> readAllPlaybookRuns(String playbookId, String projectId) {
        List<PlayBookRunResult> results = new ArrayList<>();

        File[] runDirectories = getWorkingDirectory(projectId, playbookId)
                .resolve("runs").toFile().listFiles(File::isDirectory);
        if (runDirectories != null) {
            for (File runDirectory : runDirectories) {
                if (runDirectory.getName().equals("trash")) continue;

                if (runDirectory.toPath().resolve(fileName).toFile().exists()) {
                    try {
                        if(!hasMetaData(runDirectory.toPath())) writeMetadataFile(runDirectory.toPath());
                        PlayBookRunResult metadata = ObjectMapper.getMapper().readValue(runDirectory.toPath().resolve("meta-data.json").toFile(), PlayBookRunResult.class);
                        results.add(metadata);
                    } catch (IOException readError) {
                        // simply skip this one
                        logger.error(readError);
                    }
                }
            }
        }
        // Newest first; each comparison parses the stored timestamp as RFC 1123, so a stamp in
        // another format throws DateTimeParseException out of this method.
        results.sort(sortSummaryByDate());
        return results;
    }

    private static boolean hasMetaData(Path runDirectory){
        return runDirectory.resolve("meta-data.json").toFile().exists();
    }

    /**
     * Does nothing when no summary exists; otherwise it clears the summary so the next
     * writeMetadataFile call rebuilds it from the current run file.
     */
    public static void removeMetadataFile(Path runDirectory) {
        if (!hasMetaData(runDirectory)){
            return;
        }

        try {
            Files.delete(runDirectory.resolve("meta-data.json"));
        } catch (IOException e) {
            logger.error(e);
        }
    }

    public static void writeMetadataFile(Path runDirectory) {
        File playbookRunFile = runDirectory.resolve(fileName).toFile();
        // Returns silently if the run file is missing or the path is not a directory.
        if (!playbookRunFile.exists() || !runDirectory.toFile().isDirectory()) return;

        // An existing summary is kept even when the run file has changed since, which is why
        // callers remove it first.
        if (hasMetaData(runDirectory)) return;

        try {
            // If reading or converting fails, the stack trace is printed and no summary is
            // written, so readAllPlaybookRuns later fails to read meta-data.json and skips that
            // run.
            PlayBookRun run = ObjectMapper.getMapper().readValue(playbookRunFile, PlayBookRun.class);
            PlayBookRunResult metadata = convertToPlayBookRunResult(run);
            ObjectMapper.getMapper().writeValue(runDirectory.resolve("meta-data.json").toFile(), metadata);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IOException when the run file is missing, and IllegalArgumentException for an invalid
     * playbook or run id.
     */
    public static PlayBookRun readPlaybookRun(String projectId, String playbookId, String runId) throws IOException {
        Path workingDirectory = getRunDirectory(projectId, playbookId, runId);
        byte[] playBook = Files.readAllBytes(workingDirectory.resolve(fileName));

        return ObjectMapper.getMapper().readValue(playBook, PlayBookRun.class);
    }

    /**
     * Builds <project location>/play-books/<id>, with id checked by resolveChild.
     */
    private static Path getWorkingDirectory(String projectId, String id) {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        return resolveChild(Paths.get(location, "play-books"), id);
    }

    private static Path getRunDirectory(String projectId, String playbookId, String runId) {
        return resolveChild(getWorkingDirectory(projectId, playbookId).resolve("runs"), runId);
    }

    /**
     * Normalizes both paths, then rejects a name that resolves to the base itself or lands outside
     * it. For example, with base /p/play-books the name "." gives the base and "../x" gives /p/x,
     * and both throw. startsWith compares whole name elements, so /p/play-books-x does not count
     * as being inside /p/play-books. An absolute name replaces the base in resolve, so it passes
     * only if it lies inside the base.
     */
    private static Path resolveChild(Path base, String name) {
        Path normalizedBase = base.normalize();
        Path resolved = normalizedBase.resolve(name).normalize();
        if (resolved.equals(normalizedBase) || !resolved.startsWith(normalizedBase)) {
            throw new IllegalArgumentException("Invalid path element: " + name);
        }
        return resolved;
    }

    public static void delete(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        String runId = routingContext.request().getParam("runId");
        String playbookId = routingContext.request().getParam("playbookId");
        Path workingDirectory = getRunDirectory(projectId, playbookId, runId);

        try {
            Path from = workingDirectory;
            // "../trash" from runs/<runId> points to runs/trash/<runId>, the folder that
            // readAllPlaybookRuns and noTrashFolderPredicate skip.
            Path to = workingDirectory.resolve("../trash").resolve(runId);
            Files.createDirectories(to.getParent());
            // Files.move is called without REPLACE_EXISTING. It throws when the run directory is
            // missing or when a trashed run with the same id already exists, and both cases answer
            // 400.
            Files.move(from, to);
            response.put("status", "OK");
        } catch (IOException noSuchFile) {
            statusCode = 400;
            response = new ErrorResponse("0", "Unable to remove the playblook run").getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Retrieves all the PlayBook runs before or after a given DateTimeStamp
     *
     * @param routingContext
     */
    public static void readRunsFromDate(RoutingContext routingContext) {
        // Checks the whole request path, so any segment containing the text "after", including the
        // ids, selects runs after the date; otherwise runs before the date are returned.
        boolean isAfter = routingContext.request().path().contains("after");
        int statusCode = 200;
        List<PlayBookRunResult> response = new ArrayList<>();
        String projectId = routingContext.request().headers().get("project-id");
        String playbookId = routingContext.request().getParam("playbookId");
        String fromString = routingContext.request().getParam("date");
        // A date that is missing or not in ISO date-time form throws DateTimeParseException, and
        // nothing in this handler catches it.
        LocalDateTime fromDate = LocalDateTime.parse(fromString, DateTimeFormatter.ISO_DATE_TIME);

        response = getDatedRuns(projectId, playbookId, fromDate, isAfter);

        // finally, write the output to the routingContext
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encode(response));

    }

    /**
     * Creates a new PlayBookRunResult, which is an internal representation of a PlayBookRun.
     *
     * @param obj A PlayBookRunResult, LinkedHashMap or PlayBookRun object
     * @return the PlayBookRunResult, or null when the object cannot be converted
     */
    private static PlayBookRunResult convertToPlayBookRunResult(Object obj) {

        // A map is converted by writing it to JSON and reading that back as PlayBookRunResult; a
        // failure is logged and gives null.
        if (obj instanceof LinkedHashMap<?,?>) {
            try {
                String json = ObjectMapper.getMapper().writeValueAsString(obj);
                return ObjectMapper.getMapper().readValue(json, PlayBookRunResult.class);
            } catch (IOException e) {
                logger.error("Error converting LinkedHashMap to PlayBookRunResult", e);
            }
            return null;
        }

        if (obj instanceof PlayBookRunResult) {
            return (PlayBookRunResult) obj;
        }
        if (obj instanceof PlayBookRun) {
            PlayBookRun pbr = (PlayBookRun) obj;
            return new PlayBookRunResult(pbr);
        }

        // Any other type cannot be converted
        return null;

    }

    /**
     * Filter and sort and get a List of dated Play book runs.
     *
     * @param projectId    projectId
     * @param playbookId   The PlayBook ID
     * @param date         The date before or after which runs should be returned
     * @param isAfter      true for runs after the date, false for runs before it
     * @return will return an empty list when no runs
     */
    public static List<PlayBookRunResult> getDatedRuns(String projectId, String playbookId, LocalDateTime date, boolean isAfter) {

        // Returns an immutable empty list when the playbook has no runs folder, without generating
        // any summaries.
        if (!Files.exists(getWorkingDirectory(projectId, playbookId).resolve("runs"))){
            return Collections.emptyList();
        }

        // Both predicates compare strictly, so a run stamped exactly at the given date is excluded
        // in either direction.
        Predicate<? super PlayBookRunResult> dateFilter = isAfter ? isAfterPredicate(date) : isBeforePredicate(date);

        // The result of toList is unmodifiable. Sorting after parallel still yields newest-first
        // order, because toList keeps encounter order.
        return readAllPlaybookRuns(playbookId, projectId).stream()
                .filter(dateFilter)
                .parallel()
                .sorted(sortSummaryByDate())
                .toList();
    }

    /**
     * Deletes all Play Book Runs before a given date
     *
     * @param routingContext
     */
    public static void deleteAllFromDate(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String playbookId = routingContext.request().getParam("playbookId");
        String fromString = routingContext.request().getParam("date");
        LocalDateTime fromDate = LocalDateTime.parse(fromString, DateTimeFormatter.ISO_DATE_TIME);

        deleteDatedRuns(projectId, playbookId, fromDate);

        routingContext.response()
                .setStatusCode(statusCode)
                .end();
    }

    /**
     * Always removes runs stamped strictly before the date; unlike delete, the directories are
     * deleted permanently rather than moved to trash.
     */
    public static void deleteDatedRuns(String projectId, String playbookId, LocalDateTime date) {
        Path runsPath = getWorkingDirectory(projectId, playbookId).resolve("runs");

        if (!Files.exists(runsPath)){
            return;
        }

        Predicate<? super PlayBookRunResult> dateFilter = isBeforePredicate(date);

        readAllPlaybookRuns(playbookId, projectId).stream()
                .filter(dateFilter)
                .parallel()
                .sorted(sortSummaryByDate())
                .forEach(run -> {
                    try {
                        // The directory is rebuilt from the id stored in the summary, so this
                        // relies on that id matching the directory name, as create arranges.
                        Path path = getWorkingDirectory(projectId, playbookId).resolve("runs").resolve(run.getId());
                        // forEach on a parallel stream does not follow encounter order, so
                        // deletions may run concurrently and in any order despite the sort. A
                        // failed deletion is logged and the remaining runs are still processed.
                        FileUtils.deleteDirectory(path.toFile());
                    } catch (IOException e) {
                        logger.error("Error accessing runs dated from " + date, e);
                    }
                });
    }

    /**
     * The stamp is parsed as RFC 1123 into a LocalDateTime, which drops the zone, so the
     * comparison is between wall-clock values.
     */
    private static Predicate<? super PlayBookRunResult> isBeforePredicate(LocalDateTime date) {
        return aRun -> {
            LocalDateTime aStart = LocalDateTime.parse(aRun.getDateTimeStamp(), DateTimeFormatter.RFC_1123_DATE_TIME);
            return aStart.isBefore(date);
        };
    }

    private static Predicate<? super PlayBookRunResult> isAfterPredicate(LocalDateTime date) {
        return aRun -> {
            LocalDateTime aStart = LocalDateTime.parse(aRun.getDateTimeStamp(), DateTimeFormatter.RFC_1123_DATE_TIME);
            return aStart.isAfter(date);
        };
    }

    private static Predicate<? super Path> noTrashFolderPredicate(){
        // Matches only paths that contain trash as a middle element, so the trash directory itself
        // passes but files inside it do not.
        return p -> !p.toString().contains(File.separator + "trash" + File.separator);
    }

    private static Predicate<? super Path> isStoragedFilePredicate(){
        // A plain suffix test, so any file whose name ends in play-book-run.json matches, for
        // example a file named x-play-book-run.json.
        return p -> p.toString().endsWith(fileName);
    }

    /**
     * Retrieves a limited subset of runs between given indexes. Its useful when the playbook contain's a lot of runs
     *
     * @param routingContext
     */
    public static void readLimited(RoutingContext routingContext) {
        int statusCode = 200;
        String playbookId = routingContext.request().getParam("playbookId");
        String projectId = routingContext.request().headers().get("project-id");
        // A missing or non-numeric from or to throws NumberFormatException before the try block,
        // so this handler never answers 422 for it.
        int from = Integer.parseInt(routingContext.request().getParam("from"));
        int to = Integer.parseInt(routingContext.request().getParam("to"));
        try {
            List<PlayBookRunResult> runs = getLimitedRuns(projectId, playbookId, from, to);

            // finally, write the output to the routingContext
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(runs));
        } catch (Throwable unknown) {
            logger.error(unknown);
            // Invalid bounds, such as a negative from or a from greater than the number of runs,
            // make subList throw; the client then gets 422 with a JSON empty string as the body.
            routingContext.response()
                    .setStatusCode(422)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(Json.encodePrettily(""));
        }
    }

    /**
     * Get a limited PlayBookRunResult
     * @param projectId
     * @param playbookId
     * @param from
     * @param to
     * @return
     */
    public static List<PlayBookRunResult> getLimitedRuns(String projectId, String playbookId, int from, int to) {
        List<PlayBookRunResult> runs = new ArrayList<>();
        Path base = getWorkingDirectory(projectId, playbookId).resolve("runs");
        
        // Fast exit when there is no playbook runs
        if (!base.toFile().exists()) return runs;

        // Depth 2 reaches the run directories and the files directly inside them; snapshots in
        // previous-runs and anything under trash/<id> lie one level deeper. Files.walk gives
        // traversal order, so pages follow directory order rather than the newest-first order of
        // readAll.
        try (Stream<Path> stream = Files.walk(base, 2).parallel()
                .filter(noTrashFolderPredicate())
                .filter(p -> isStoragedFilePredicate().test(p))) {
                List<Path> paths = stream.collect(Collectors.toList());
                // Summaries are generated for every run found, not only for the requested page.
                paths.forEach(p -> writeMetadataFile(p.getParent()));

                // Clamps only the upper bound: with 50 runs, from 40 and to 100 become subList(40,
                // 50).
                to = to > paths.size() ? paths.size() : to;

                runs = paths.subList(from, to)
                        .stream()
                        .map(path -> {
                            try {
                                File metaDataFile = path.getParent().resolve("meta-data.json").toFile();
                                // A run without a readable summary becomes a null entry, so the
                                // returned list can contain nulls, which encode as JSON null.
                                if (!metaDataFile.exists())
                                    return null;

                                PlayBookRunResult metadata = ObjectMapper.getMapper().readValue(
                                        metaDataFile,
                                        PlayBookRunResult.class);
                                return metadata;
                            } catch (IOException e) {
                                return null;
                            }
                        }).toList();
             

        } catch (IOException e) {
            // An IOException from the walk is logged and leaves runs as the empty list created at
            // the start.
            logger.error("Error getting runs limited  from " + from + " to " + to, e);
        }

        return runs;
    }

    /**
     * Sorts new first
     *
     * @return one if A is before B, minus one if A is after B.
     */
    private static Comparator<? super Path> sortByDate() {
        // Reads and parses both run files on every comparison and orders later timestamps first.
        return (a, b) -> {
            try {
                PlayBookRun aRun = ObjectMapper.getMapper().readValue(a.toFile(), PlayBookRun.class);
                PlayBookRun bRun = ObjectMapper.getMapper().readValue(b.toFile(), PlayBookRun.class);
                LocalDateTime aStart = LocalDateTime.parse(aRun.dateTimeStamp, DateTimeFormatter.RFC_1123_DATE_TIME);
                LocalDateTime bStart = LocalDateTime.parse(bRun.dateTimeStamp, DateTimeFormatter.RFC_1123_DATE_TIME);
                int order = 0;
                if (aStart.equals(bStart)) {
                    order = 0;
                } else if (aStart.isBefore(bStart)) {
                    order = 1;
                } else {
                    order = -1;
                }
                return order;
            } catch (IOException e) {
                logger.error("Error during sorting. returning 100, as a high sorting order.", e);
                // Any positive value only means that a sorts after b, so 100 acts the same as 1.
                return 100;
            }
        };
    }

    /**
     * Returns 1 when a is earlier than b, which puts later timestamps first: runs at 10:00 and
     * 11:00 sort as 11:00, then 10:00.
     */
    private static Comparator<? super PlayBookRunResult> sortSummaryByDate() {
        return (aRun, bRun) -> {
            LocalDateTime aStart = LocalDateTime.parse(aRun.getDateTimeStamp(), DateTimeFormatter.RFC_1123_DATE_TIME);
            LocalDateTime bStart = LocalDateTime.parse(bRun.getDateTimeStamp(), DateTimeFormatter.RFC_1123_DATE_TIME);

            if (aStart.equals(bStart)) {
                return 0;
            }
            if (aStart.isBefore(bStart)) {
                return 1;
            }
            return -1;

        };
    }

    /**
     * Search and destroy json key:value
     */

    static void searchAndDestroy(LinkedHashMap<?, ?> map, String destroyable) {
        if (map.containsKey(destroyable)) {
            map.remove(destroyable);
        } else {
            map.forEach((key, value) -> {
                if (value instanceof LinkedHashMap) {
                    LinkedHashMap<?, ?> deepMap = PlayBookRunRoutes.castMap(value);
                    searchAndDestroy(deepMap, destroyable);
                } else if (value instanceof ArrayList) {
                    ArrayList<?> list = PlayBookRunRoutes.castList(value);
                    list.forEach(entry -> {
                        if (entry instanceof LinkedHashMap) {
                            LinkedHashMap<?, ?> deepMap = PlayBookRunRoutes.castMap(entry);
                            searchAndDestroy(deepMap, destroyable);
                        }
                    });
                }
            });
        }
    }

    /**
     * Unchecked cast that throws ClassCastException for anything that is not a LinkedHashMap.
     */
    static LinkedHashMap<?, ?> castMap(Object o) {
        return (LinkedHashMap<?, ?>) o;
    }

    static ArrayList<?> castList(Object o) {
        return (ArrayList<?>) o;
    }

    /**
     * Merge playbook reruns to the original run
     *
     * @param routingContext
     */
    public static void merge(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();

        try {
            // The posted rerun must carry playBookId and id; these locate the original run, and
            // both are checked by getRunDirectory.
            PlayBookRun rerun = ObjectMapper.getMapper().readValue(request.toString(), PlayBookRun.class);
            String projectId = routingContext.request().headers().get("project-id");
            Path workingDirectory = getRunDirectory(projectId, rerun.playBookId, rerun.id);
            Path playBookFile = workingDirectory.resolve(fileName);
            PlayBookRun toMergeRun = ObjectMapper.getMapper().readValue(playBookFile.toFile(), PlayBookRun.class);

            // The snapshot is named after the current time in milliseconds; Files.copy without
            // REPLACE_EXISTING fails if that name already exists, and that failure answers 422.
            String previousRunFileName = String.format("%s.json", System.currentTimeMillis());
            Path previousRunsPath = workingDirectory.resolve("previous-runs");
            if (!Files.exists(previousRunsPath)) {
                Files.createDirectories(previousRunsPath);
            }
            // The copy is taken before anything changes, so the state before the merge is kept
            // even if a later step fails.
            Files.copy(playBookFile, previousRunsPath.resolve(previousRunFileName));

            // Playlists are matched by name; if the rerun holds several with the same name,
            // findAny picks one of them. Rerun playlists, test cases and scenarios that match
            // nothing in the original are not added.
            for (PlayListRun originalPlayList : toMergeRun.playListRuns) {
                //We will find the same listName
                Optional<PlayListRun> sameList = rerun.playListRuns.stream().filter(rerunList -> rerunList.name.equals(originalPlayList.name)).findAny();

                if (sameList.isPresent()) {
                    PlayListRun playListRun = sameList.get();

                    for (TraditionalTestCase originalTestCase : originalPlayList.testCases) {
                        for (TraditionalTestCase rerunTestCase : playListRun.testCases) {
                            // Ordinary test cases replace the original with the same id. Because |
                            // binds tighter than &&, the data-driven branch reads: reference not
                            // null and (same title or renamed). For example, a rerun title "Login
                            // previously named Sign in" matches original "Sign in", is renamed to
                            // "Login", and is then put in its place.
                            if (rerunTestCase.dataDrivenStorageReference == null && rerunTestCase.id.equals(originalTestCase.id)){
                                int index = originalPlayList.testCases.indexOf(originalTestCase);
                                originalPlayList.testCases.set(index, rerunTestCase);
                            }
                            else if (rerunTestCase.dataDrivenStorageReference != null && rerunTestCase.title.equals(originalTestCase.title) | rerunTestCase.title.endsWith(String.format(" previously named %s", originalTestCase.title))){
                                rerunTestCase.title = rerunTestCase.title.replace(String.format(" previously named %s", originalTestCase.title), "");
                                int index = originalPlayList.testCases.indexOf(originalTestCase);
                                originalPlayList.testCases.set(index, rerunTestCase);
                            }
                        }
                    }

                    // Scenarios are matched by feature title plus scenario title, or by a rerun
                    // scenario title ending with " previously named <original title>", whose
                    // suffix is stripped before the scenario is inserted.
                    for (RanFeature originalFeature : originalPlayList.features) {
                        for (RanScenario originalScenario : originalFeature.scenarios) {
                            for (RanFeature rerunFeature : playListRun.features) {
                                for (RanScenario rerunScenario : rerunFeature.scenarios) {
                                    if (originalFeature.title.equals(rerunFeature.title) &&
                                            originalScenario.title.equals(rerunScenario.title)) {
                                        int featureIndex = originalPlayList.features.indexOf(originalFeature);
                                        RanFeature ranFeature = originalPlayList.features.get(featureIndex);
                                        int scenarioIndex = ranFeature.scenarios.indexOf(originalScenario);
                                        // indexOf is -1 when the original scenario was already
                                        // replaced, and the contains check stops the same rerun
                                        // scenario from being inserted twice; either case leaves
                                        // the list unchanged.
                                        if (scenarioIndex >= 0 && !ranFeature.scenarios.contains(rerunScenario))
                                            ranFeature.scenarios.set(scenarioIndex, rerunScenario);
                                    } else if (originalFeature.title.equals(rerunFeature.title) && rerunScenario.title.endsWith(String.format(" previously named %s", originalScenario.title))) {
                                        int featureIndex = originalPlayList.features.indexOf(originalFeature);
                                        RanFeature ranFeature = originalPlayList.features.get(featureIndex);
                                        int scenarioIndex = ranFeature.scenarios.indexOf(originalScenario);
                                        rerunScenario.title = rerunScenario.title.replace(String.format(" previously named %s", originalScenario.title), "");
                                        if (scenarioIndex >= 0 && !ranFeature.scenarios.contains(rerunScenario))
                                            ranFeature.scenarios.set(scenarioIndex, rerunScenario);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            BufferedWriter writer = Files.newBufferedWriter(playBookFile, StandardCharsets.UTF_8);
            writer.write((String)StringUtils.obfuscateJsonStringSecret(ObjectMapper.getMapper().writeValueAsString(toMergeRun), Logger.getSecrets()));
            writer.close();

            // The old summary has to go first, because writeMetadataFile keeps any summary that
            // already exists.
            removeMetadataFile(workingDirectory);
            writeMetadataFile(workingDirectory);

            // The response is serialized from the in-memory merged run rather than read back from
            // the stored text.
            response = new JsonObject(ObjectMapper.getMapper().writeValueAsString(toMergeRun));

        } catch (IOException e) {
            // Any IOException, from parsing the body to rewriting the file, answers 422; the
            // snapshot may already exist at that point.
            statusCode = 422;
            response = new ErrorResponse("0",
                    "Write error on the playbook directory")
                    .getErrorResponse();
        }
        // finally, write the output to the routingContext
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }
}
