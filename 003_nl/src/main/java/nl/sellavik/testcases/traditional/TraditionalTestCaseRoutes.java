/*
 * Serves HTTP requests that read, create, rewrite, move, rename, duplicate and trash test cases
 * kept as JSON files under a project's traditional folder, and answers tag lookups over them. Each
 * public handler takes the project-id header and request params or body, resolves paths through
 * getWorkingDirectory, and answers with pretty JSON, using 400 or 404 with an ErrorResponse on
 * failure. Reads walk the folder tree, skipping the trash folder and history folders, then parse
 * each test-case.json through getTestCaseFromDirectory and getModel. Writes either create a new id
 * folder through createTestcase or overwrite an existing test-case.json found by update.
 */
package nl.sellavik.testcases.traditional;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.filetagging.FileTagQueryParser;
import josf.filetagging.TaggableFileReference;
import josf.model.base.TraditionalTestCase;
import josf.model.datadriven.DataSheetReference;
import josf.model.testStep.TestStep;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;

import org.hashids.Hashids;

import webApp.Starter;

/**
 * Each test case lives in a folder named by its hashids id, holding one test-case.json, and its
 * title is stored only inside that JSON. Lookups by visible name therefore parse files and compare
 * titles, while lookups by id match the folder name. Folders without a test-case.json act as plain
 * user directories.
 */
public class TraditionalTestCaseRoutes {

  /**
   * Creating a hashids object which we can use to consistently generate an
   * unique but reproducible ID based on the a hash/salt which we currently
   * include in the code
   */
  private static Hashids hashids = new Hashids("hashids-salt-placeholder", 3, "abcdefghijklmnopqrstuvwxyz1234567890");
  private static Logger logger = Logger.getLogger("TestCaseRoutes");

  /**
   * Looks up the id param in the project named by the project-id header. readById returns null
   * both when no folder matches and when the file can't be parsed, and either case gives a 400
   * error body. A found case is encoded to JSON text and parsed back into a JsonObject so
   * encodePrettily can format it.
   */
  public static void read(final RoutingContext routingContext) {
    int statusCode = 200;
    final String id = routingContext.request().getParam("id");
    final String projectId = routingContext.request().headers().get("project-id");
    TraditionalTestCase found = readById(projectId, id);
    JsonObject response;
    if (found != null) {
      response = new JsonObject(Json.encode(found));
    } else {
      statusCode = 400;
      response = new ErrorResponse("", "Unable to move to find: " + id).getErrorResponse();
    }

    routingContext.response()
        .setStatusCode(statusCode)
        .putHeader("content-type", "application/json; charset=utf-8")
        .end(Json.encodePrettily(response));
  }

  /**
   * Parses every file whose name ends in test-case.json within maxDepth levels of path. With
   * maxDepth 2, path is depth 0, its child folders depth 1 and their files depth 2, so only test
   * cases sitting directly in path are read, not those in deeper folders. A file that fails to
   * read or parse is dropped, since the JsonProcessingException from getModel is an IOException
   * too, so the list can be shorter than the number of files.
   */
  private static List<TraditionalTestCase> getAllTestCasesInPath(Path path, int maxDepth) throws IOException {
    List<TraditionalTestCase> list = Files.walk(path, maxDepth)
        .filter(file -> file.toString().endsWith("test-case.json"))
        .parallel()
        .flatMap(file -> {
          try {
            byte[] testCase = Files.readAllBytes(file);
            final String foundTestCase = new String(testCase, StandardCharsets.UTF_8);
            TraditionalTestCase traditionalTestCase = getModel(foundTestCase);
            return Stream.of(traditionalTestCase);
          } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("Exception in list adder");
            return Stream.empty();
          }
        }).collect(Collectors.toList());

    return list;
  }

  /**
   * Accepts either a test case folder or the test-case.json inside it. Path.endsWith compares
   * whole name elements, so a folder path gets test-case.json appended. A missing file becomes an
   * IOException rather than a parse attempt.
   */
  private static TraditionalTestCase getTestCaseFromDirectory(Path filePath) throws IOException {
    if (!filePath.endsWith("test-case.json")) {
      filePath = filePath.resolve("test-case.json");
    }
    if (!Files.exists(filePath)) {
      throw new IOException(String.format("File not %s found", filePath.toString()));
    }

    byte[] testCase = Files.readAllBytes(filePath);
    final String foundTestCase = new String(testCase, StandardCharsets.UTF_8);
    return getModel(foundTestCase);
  }

  /**
   * Deserialises a test case with the shared mapper, then moves a non-empty dataDrivenStorageId
   * into a new DataSheetReference and clears the id, so the returned model carries only the
   * reference form. Example: a stored id "sheet1" yields
   * dataDrivenStorageReference.dataSheetReferenceID "sheet1" and a null dataDrivenStorageId. Parse
   * errors are logged and rethrown to the caller.
   */
  static TraditionalTestCase getModel(final String raw) throws JsonProcessingException {

    TraditionalTestCase parsed = null;

    try {
      parsed = ObjectMapper.getMapper().readValue(raw, TraditionalTestCase.class);
      if (parsed.dataDrivenStorageId != null && parsed.dataDrivenStorageId.length() > 0) {
        parsed.dataDrivenStorageReference = new DataSheetReference();
        parsed.dataDrivenStorageReference.dataSheetReferenceID = parsed.dataDrivenStorageId;
        parsed.dataDrivenStorageId = null;
      }
    } catch (JsonProcessingException e) {
      logger.error(e);
      throw e;
    }

    return parsed;
  }

  /**
   * Writes tc over every test-case.json anywhere under the project base whose parent folder name
   * equals tc's id; the walk has no depth limit and no trash or history filter. When the stored
   * title differs from tc's title, the rename is checked first. The new title must not match
   * another test case or a sub-folder in the folder holding the test case folder, and must not
   * contain any of the listed characters.
   */
  public static void update(TraditionalTestCase tc, String projectId) throws IOException {

    // Lambdas in forEach cannot throw checked exceptions, so failure and success are recorded in
    // atomic holders shared by the parallel workers. When several files fail, whichever exception
    // was set last is rethrown.
    AtomicReference<IOException> exception = new AtomicReference<IOException>();
    AtomicBoolean fileWritten = new AtomicBoolean(false);
    Files.walk(getWorkingDirectory(projectId, ""))
        .filter(file -> file.endsWith("test-case.json"))
        .filter(file -> file.getParent().getFileName().toString().equals(tc.getId()))
        .parallel()
        .forEach(file -> {
          try {
            byte[] testCase = Files.readAllBytes(file);
            final String foundTestCase = new String(testCase, StandardCharsets.UTF_8);
            TraditionalTestCase traditionalTestCase = getModel(foundTestCase);

            if (!traditionalTestCase.title.equals(tc.title)) {
              List<TraditionalTestCase> testCasesAtSameDepth = getAllTestCasesInPath(file.getParent().getParent(), 2);
              boolean nameConflict = testCasesAtSameDepth.stream().anyMatch(tcDepth -> tcDepth.title.equals(tc.title))|| 
                  Files.list(file.getParent().getParent()).filter(child -> Files.isDirectory(child)).anyMatch(dir -> dir.getFileName().toString().equals(tc.title));
              if (nameConflict) {
                throw new IOException("A test case or folder with that name already exists in this directory");
              }
              // The regex rejects a title containing any of / ? < > \ : * | or a double quote
              // anywhere. The title also becomes a path segment in the names built by
              // getAllTestCasePaths.
              if(tc.title.matches(".*[\\/?<>\\\\:\\*|\"].*")) {
                throw new IOException("The title cannot contain one of these characters; /,?,<,>,\\,:,*,|,\"");
              }
            }

            // newBufferedWriter truncates the existing file, so the old content is replaced
            // entirely by tc's pretty JSON.
            BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
            writer.write(Json.encodePrettily(tc));
            writer.close();
            fileWritten.set(true);
          } catch (IOException ex) {
            exception.set(ex);
          }
        });

    if (exception.get() != null) {
      throw exception.get();
    }

    // Reached only when no matching file existed and no exception was recorded. The new id comes
    // from the current millisecond count, and the folder is created directly under the base, not
    // in any sub-folder. The recursive call then finds the new file, whose title already equals
    // tc's, so it skips the title checks and writes the full content.
    if (!fileWritten.get()) {
      tc.id = hashids.encode(System.currentTimeMillis());
      final Path path = getWorkingDirectory(projectId, tc.id);
      createTestcase(tc.title, tc.id, path);
      update(tc, projectId);
    }
  }

  /**
   * Parses the body through getModel, so the legacy data sheet id is converted before saving. Any
   * IOException, including a name conflict, a bad title character or a parse error, yields 400
   * with its message and the original request echoed.
   */
  public static void update(final RoutingContext routingContext) {
    int statusCode = 200;
    final JsonObject request = routingContext.body().asJsonObject();
    final String projectId = routingContext.request().headers().get("project-id");
    JsonObject response = new JsonObject();
    try {
      TraditionalTestCase tc = getModel(request.toString());
      update(tc, projectId);
      response.put("status", "OK");
    } catch (IOException noNewDirs) {
      String errorMessage = noNewDirs.getMessage();
      statusCode = 400;
      response = new ErrorResponse("0", errorMessage, request, noNewDirs).getErrorResponse();
    }
    routingContext.response()
        .setStatusCode(statusCode)
        .putHeader("content-type", "application/json; charset=utf-8")
        .end(Json.encodePrettily(response));
  }

  /**
   * Collects every readable test case in the project, excluding the trash folder tree, any history
   * folder and its contents, and the base itself. Path.endsWith matches only a last element named
   * exactly test-case.json. A file that fails to read is logged and skipped. If the walk itself
   * fails, the result is an empty list.
   */
  public static List<TraditionalTestCase> readAll(String projectId) {

    final Path basePath = getWorkingDirectory(projectId, "");
    final Path trashPath = basePath.resolve("trash");

    try {
      List<TraditionalTestCase> foundTestCases = Files.walk(basePath)
          .filter(path -> !path.startsWith(trashPath))
          .filter(path -> !path.toString().endsWith(File.separator + "history"))
          .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
          .filter(path -> !path.equals(basePath))
          .filter(path -> path.endsWith("test-case.json"))
          .parallel()
          .flatMap(path -> {
            try {
              return Stream.of(getTestCaseFromDirectory(path));
            } catch (IOException ignore) {
              logger.error("Error reading testcase from path: " + path);
            }
            return Stream.empty();
          })
          .collect(Collectors.toList());
      return foundTestCases;

    } catch (IOException readError) {
      logger.error("Error reading  models from " + basePath.toAbsolutePath().toString(), readError);
    }
    return Collections.emptyList();
  }

  /**
   * Finds the test case whose folder name equals testCaseId, skipping trash and history. findFirst
   * keeps encounter order even on a parallel stream. A missing match, or a file that fails to
   * parse (mapped to null, which empties the Optional), becomes an IOException that is logged, and
   * null is returned.
   */
  public static TraditionalTestCase readById(String projectId, String testCaseId) {
    try {
      final Path basePath = getWorkingDirectory(projectId, "");
      final Path trashPath = basePath.resolve("trash");
      // try-with-resources closes the directory stream opened by Files.walk once the lookup ends.
      try (Stream<Path> walk = Files.walk(basePath)) {
      return walk
          .filter(path -> !path.startsWith(trashPath))
          .filter(path -> !path.toString().endsWith(File.separator + "history"))
          .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
          .filter(path -> !path.equals(basePath))
          .filter(path -> path.getParent().getFileName().toString().equals(testCaseId))
          .filter(path -> path.endsWith("test-case.json"))
          .parallel()
          .findFirst()
          .map(path -> {
            try {
              return getTestCaseFromDirectory(path);
            } catch (IOException ignore1) {
              logger.error("Error mapping testcase", ignore1);
            }
            return null;
          })
          .orElseThrow(IOException::new);
      }

    } catch (IOException ignore) {
      logger.error("Error walking test case model path.", ignore);
    }
    return null;
  }

  /**
   * Gathers the tags of all test cases from readAll into a HashSet. A tag used by many cases
   * appears once, and the output order is unspecified.
   */
  public static void getAllAvailableTags(RoutingContext routingContext) {
    int statusCode = 200;
    final String projectId = routingContext.request().headers().get("project-id");
    Set<String> availableTags = new HashSet<String>();
    List<TraditionalTestCase> testcases = readAll(projectId);
    testcases.forEach(tc -> {
      availableTags.addAll(Arrays.asList(tc.tags));
    });

    routingContext.response()
        .setStatusCode(statusCode)
        .putHeader("content-type", "application/json; charset=utf-8")
        .end(Json.encodePrettily(availableTags));
  }

  /**
   * The tag param is compiled as a regular expression and must match a whole tag: "smoke.*"
   * matches "smoke-login" but "smoke" does not. Each matching case is added once as id, name and
   * tags. contains compares JsonObjects by value, so several matching tags on one case don't
   * duplicate it.
   */
  public static void getTestCasesByTagname(RoutingContext routingContext) {
    int statusCode = 200;
    final String requestedTag = routingContext.request().getParam("tag");
    final String projectId = routingContext.request().headers().get("project-id");
    Pattern tagPattern = Pattern.compile(requestedTag);
    JsonArray filteredCases = new JsonArray();

    List<TraditionalTestCase> testcases = readAll(projectId);
    testcases.forEach(tc -> {
      if (tc.tags != null) {
        Arrays.asList(tc.tags)
            .stream()
            .forEach(tag -> {
              Matcher regexMatcher = tagPattern.matcher(tag);
              if (tc.tags != null && regexMatcher.matches()) {
                JsonObject testcaseIdentifier = new JsonObject();
                testcaseIdentifier.put("id", tc.id);
                testcaseIdentifier.put("name", tc.title);
                testcaseIdentifier.put("tags", tc.tags);
                if (!filteredCases.contains(testcaseIdentifier)) {
                  filteredCases.add(testcaseIdentifier);
                }
              }
            });
      }
    });
    routingContext.response()
        .setStatusCode(statusCode)
        .putHeader("content-type", "application/json; charset=utf-8")
        .end(Json.encodePrettily(filteredCases));
  }

  /**
   * Converts every test case to a TaggableFileReference of id, title and tags and lets
   * FileTagQueryParser.filterFiles apply the query text. The filtered references are sent back as
   * JSON.
   */
  public static void getTestCasesByFilterQuery(RoutingContext routingContext) {
    final String query = routingContext.request().getParam("query");
    final String projectId = routingContext.request().headers().get("project-id");

    Stream<TaggableFileReference> testcases = readAll(projectId)
        .stream()
        .map(tc -> new TaggableFileReference(tc.id, tc.title, Arrays.asList(tc.tags)));

    List<TaggableFileReference> files = testcases.collect(Collectors.toList());

    int statusCode = 200;
    files = FileTagQueryParser.filterFiles(files, query);
    routingContext.response()
        .setStatusCode(statusCode)
        .putHeader("content-type", "application/json; charset=utf-8")
        .end(Json.encodePrettily(files));
  }

  /**
   * Returns the client-facing path list from getAllTestCasePaths. That method logs walk errors and
   * returns an empty list itself, so 400 arises only when creating the missing base folder fails.
   */
  public static void getDirectoryStructure(RoutingContext routingContext) {
    int statusCode = 200;
    JsonObject response = new JsonObject();

    final String projectId = routingContext.request().headers().get("project-id");
    try {
      List<String> listOfFiles = getAllTestCasePaths(projectId);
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
   * Creates the named folder, with any missing parents, below the given directory, or below the
   * base when none is given. Creating a folder that already exists succeeds, and the response
   * echoes directory and name. getWorkingDirectory throws IllegalArgumentException, not
   * IOException, for a name resolving outside the base, so that case bypasses this 400 branch.
   */
  public static void createDirectory(RoutingContext routingContext) {
    int statusCode = 200;
    final String projectId = routingContext.request().headers().get("project-id");
    final JsonObject request = routingContext.body().asJsonObject();

    JsonObject response = new JsonObject();
    final String name = request.getString("name");
    String directory = request.getString("directory");
    directory = directory != null ? directory : "/";

    try {
      final Path path = getWorkingDirectory(projectId, directory.concat("/").concat(name));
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
   * Builds the list the client shows as a tree. A folder without test-case.json becomes its path
   * relative to the base. A test case folder itself yields nothing, while its test-case.json
   * becomes a name made of the folder path, title, id and .testcase. The base is created first so
   * a new project lists as empty instead of failing.
   */
  private static List<String> getAllTestCasePaths(String projectId) throws IOException {
    final Path basePath = getWorkingDirectory(projectId, "");
    final Path trashPath = basePath.resolve("trash");

    if (!Files.exists(basePath)) {
      Files.createDirectories(basePath);
    }
    try {
      return Files.walk(basePath)
          .filter(path -> !path.startsWith(trashPath))
          .filter(path -> !path.toString().endsWith(File.separator + "history"))
          .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
          .filter(path -> !path.equals(basePath))
          .parallel()
          .flatMap(path -> {
            if (Files.isDirectory(path)) {
              if (!Files.exists(path.resolve("test-case.json"))) {
                String filePath = path.toString().replace(basePath.toString(), "");
                return Stream.of(filePath);
              }

            } else if (path.endsWith("test-case.json")) {
              try {
                TraditionalTestCase found = getTestCaseFromDirectory(path);
                String title = found.title;

                // Example: base /p/traditional, file /p/traditional/login/abc/test-case.json,
                // title Smoke and id abc give /login/abc/test-case.json, then
                // /login/test-case.json, then /login/Smoke, then /login/Smoke.abc.testcase.
                // String.replace acts on every occurrence, not just the first.
                String filePath = path.toString()
                    .replace(basePath.toString(), "")
                    .replace(File.separator + found.id, "")
                    .replace("test-case.json", title)
                    + "." + found.id + ".testcase";

                return Stream.of(filePath);

              } catch (IOException e) {
                logger.error("Error reading test case from: " + path, e);
              }
            }
            return Stream.empty();
          })
          .collect(Collectors.toList());
    } catch (IOException readError) {
      logger.error("Error reading testcase paths from " + basePath.toAbsolutePath().toString(), readError);
    }
    return Collections.emptyList();
  }

  /**
   * Resolves id below the project's traditional folder; an empty id gives the base itself. The
   * normalised result must stay under the base, so an id such as ../other raises
   * IllegalArgumentException before any file access. The returned path itself is not normalised
   * and keeps any . or .. segments that stay inside.
   */
  private static Path getWorkingDirectory(String projectId, String id) {
    String testCaseDirectory = "traditional/";
    final String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
    final Path basePath = Paths.get(projectLocation, testCaseDirectory).normalize();
    final Path testCasePath = Paths.get(projectLocation, testCaseDirectory.concat(id));
    if (!testCasePath.normalize().startsWith(basePath)) {
      throw new IllegalArgumentException("Path is outside of the test case directory: " + id);
    }
    return testCasePath;
  }

  /**
   * Creates a test case with a time-based id in a new id folder below the requested directory. The
   * id is also stored in request so it appears in an error response. On success the new model is
   * returned as JSON.
   */
  public static void createTestcase(RoutingContext routingContext) {
    int statusCode = 200;
    final JsonObject request = routingContext.body().asJsonObject();
    JsonObject response = new JsonObject();
    final String name = request.getString("name");
    String directory = request.getString("directory");
    final String projectId = routingContext.request().headers().get("project-id");

    final String hashId = hashids.encode(System.currentTimeMillis());

    request.put("id", hashId);
    directory = directory + "/" + hashId;

    final Path testcasepath = getWorkingDirectory(projectId, directory);

    try {
      TraditionalTestCase tc = createTestcase(name, hashId, testcasepath);
      response = new JsonObject(Json.encode(tc));
    } catch (IOException noNewDirs) {
      statusCode = 400;
      response = new ErrorResponse("", "Unable to write testcase", request).getErrorResponse();
    }

    routingContext.response()
        .setStatusCode(statusCode)
        .putHeader("content-type", "application/json; charset=utf-8")
        .end(Json.encodePrettily(response));
  }

  /**
   * Creates directoryPath with its parents and writes a test-case.json holding name, id, and empty
   * tag and step arrays; an existing file at that spot is overwritten. Handlers that iterate tags
   * therefore get an empty array rather than null.
   */
  private static TraditionalTestCase createTestcase(final String name, final String hashId, final Path directoryPath)
      throws IOException {
    Files.createDirectories(directoryPath);

    final Path testCaseFile = directoryPath.resolve("test-case.json");
    final TraditionalTestCase tc = new TraditionalTestCase();
    tc.title = name;
    tc.id = hashId;
    tc.tags = new String[] {};
    tc.steps = new TestStep[] {};

    BufferedWriter writer = Files.newBufferedWriter(testCaseFile, StandardCharsets.UTF_8);
    writer.write(Json.encodePrettily(tc));
    writer.close();
    return tc;
  }

  /**
   * The path param names an item as the client sees it, and its parent is taken. For a test case,
   * the id param picks the real id folder inside that parent. When id is the literal "undefined",
   * the parent itself is moved. The item goes into trash under the id, a dash and the current
   * millisecond count, e.g. abc-1234.
   */
  public static void moveToTrash(RoutingContext routingContext) {

    int statusCode = 200;
    JsonObject response = new JsonObject();
    final String projectId = routingContext.request().headers().get("project-id");
    final String toDelete = routingContext.request().getParam("path");
    final String id = routingContext.request().getParam("id");
    Path toDeletePath = getWorkingDirectory(projectId, toDelete).getParent();

    if (!id.equals("undefined")) {
      toDeletePath = toDeletePath.resolve(id);
    }

    Path root = getWorkingDirectory(projectId, "");
    Path trashDirectory = root.resolve("trash");

    try {
      final Path trashTarget = trashDirectory.resolve(id + "-" + System.currentTimeMillis());
      // The source must lie inside the base and the target must be a direct child of trash. An id
      // containing separators or .. would resolve elsewhere, so it is refused with an IOException
      // and a 400 response.
      if (!toDeletePath.normalize().startsWith(root.normalize())
          || !trashDirectory.normalize().equals(trashTarget.normalize().getParent())) {
        throw new IOException("Path is outside of the test case directory: " + toDelete);
      }
      if (!Files.exists(trashDirectory)) {
        Files.createDirectories(trashDirectory);
      }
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
   * Looks in the parent of the given path for a test case whose title equals the path's last
   * element; login/Smoke searches base/login for a case titled Smoke. Path.endsWith with the title
   * compares whole trailing elements. No match gives 404, and a failure walking the folder gives
   * 400.
   */
  public static void getTestcaseByPath(RoutingContext routingContext) {
    int statusCode = 200;
    JsonObject response = new JsonObject();

    final String path = routingContext.request().getParam("path");
    final String projectId = routingContext.request().headers().get("project-id");
    final Path p = getWorkingDirectory(projectId, path);

    try {      
      TraditionalTestCase testCase = null;
      Optional<TraditionalTestCase> optionalTestCase = getAllTestCasesInPath(p.getParent(), 2).stream()
          .filter(tc ->  p.endsWith(Paths.get(tc.title)) )
          .findFirst();
      
      if(optionalTestCase.isPresent()) {
        testCase = optionalTestCase.get();
        response = new JsonObject(Json.encode(testCase));
      }else {
        statusCode = 404;
        response = new ErrorResponse("", "Testcase not found!", null).getErrorResponse();
      }
    } catch (IOException ioEx) {
      statusCode = 400;
      response = new ErrorResponse("", "", null, ioEx).getErrorResponse();
    }

    routingContext.response()
        .setStatusCode(statusCode)
        .putHeader("content-type", "application/json; charset=utf-8")
        .end(Json.encodePrettily(response));
  }

  /**
   * Moves a folder or a test case into targetPath, keeping its name. The last element of
   * originPath is treated as the visible name, and a test case with that title directly in the
   * target, or a direct sub-folder of that name, blocks the move. A folder moves as a whole. For a
   * test case, the id folder is found by title in the origin's parent and moved, so the file
   * content stays unchanged.
   */
  public static void move(RoutingContext routingContext) {
    int statusCode = 200;
    JsonObject request = routingContext.body().asJsonObject();
    JsonObject response = new JsonObject();

    final String projectId = routingContext.request().headers().get("project-id");

    final String originPath = request.getString("originPath");
    final String targetPath = request.getString("targetPath");
    final Path targetDirectory = getWorkingDirectory(projectId, targetPath);

    try {
      String oldTitle = Paths.get(originPath).getFileName().toString();
      long countSameFiles = getAllTestCasesInPath(targetDirectory, 2).stream().filter(tc -> tc.title.equals(oldTitle)).count();
      // Files.walk with depth 1 includes targetDirectory itself, which is filtered out so only its
      // direct children are compared.
      long countSameDirectories = Files.walk(targetDirectory, 1).filter(dir -> !dir.equals(targetDirectory)).filter(dir -> dir.getFileName().toString().equals(oldTitle)).count();

      if(countSameFiles + countSameDirectories != 0) {
        throw new IOException("An item or folder with that name already exists in that directory");
      }
      // Whether the origin is a folder decides the branch. A test case's visible path, such as
      // login/Smoke, names no real folder, so it falls to the else branch.
      if (Files.isDirectory(getWorkingDirectory(projectId, originPath))) {
        Files.move(getWorkingDirectory(projectId, originPath),
            getWorkingDirectory(projectId, targetPath).resolve(getWorkingDirectory(projectId, originPath).getFileName()));

      } else {
        Optional<TraditionalTestCase> first = getAllTestCasesInPath(getWorkingDirectory(projectId, originPath).getParent(), 2).stream()
            .filter(tc -> tc.title.equals(oldTitle)).findFirst();

        if (!first.isPresent()) {
          throw new IOException("No such file available");
        }

        TraditionalTestCase tc = first.get();
        Path tcPath = getWorkingDirectory(projectId, originPath).getParent().resolve(tc.id);
        Files.move(tcPath, getWorkingDirectory(projectId, targetPath).resolve(tcPath.getFileName()));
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

  /**
   * Renames a folder by moving it to newPath. A test case instead keeps its id folder and only its
   * title changes. The case is found by its old title in the parent folder, and update applies the
   * sibling name and character checks before rewriting its file. Any failure gives 400 with a
   * fixed message.
   */
  public static void rename(RoutingContext routingContext) {
    int statusCode = 200;
    JsonObject request = routingContext.body().asJsonObject();
    JsonObject response = new JsonObject();

    final String projectId = routingContext.request().headers().get("project-id");
    final String oldPath = request.getString("oldPath");
    final String newPath = request.getString("newPath");

    try {
      if (Files.isDirectory(getWorkingDirectory(projectId, oldPath))) {
        Files.move(getWorkingDirectory(projectId, oldPath), getWorkingDirectory(projectId, newPath));

      } else {
        String oldTitle = Paths.get(oldPath).getFileName().toString();
        String newTitle = Paths.get(newPath).getFileName().toString();
        Optional<TraditionalTestCase> first = getAllTestCasesInPath(getWorkingDirectory(projectId, oldPath).getParent(), 2).stream()
            .filter(tc -> tc.title.equals(oldTitle)).findFirst();

        if (!first.isPresent()) {
          throw new IOException("No such file available");
        }

        TraditionalTestCase newTc = first.get();
        newTc.title = newTitle;
        update(newTc, projectId);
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
   * Copies a test case into a new id folder next to it. The case is found by the last element of
   * path as its title in the parent folder, and the copy takes the last element of title as its
   * new title. A folder path, or a title that matches nothing, does nothing and still answers 200
   * with an empty object.
   */
  public static void duplicate(RoutingContext routingContext) {
    int statusCode = 200;
    JsonObject response = new JsonObject();

    final String toDuplicate = routingContext.request().getParam("path");
    final String title = routingContext.request().getParam("title");
    final String projectId = routingContext.request().headers().get("project-id");
    String oldTitle;
    String newTitle;

    try {
      if (!Files.isDirectory(getWorkingDirectory(projectId, toDuplicate))) {
        oldTitle = Paths.get(toDuplicate).getFileName().toString();
        newTitle = Paths.get(title).getFileName().toString();
        Optional<TraditionalTestCase> first = getAllTestCasesInPath(getWorkingDirectory(projectId, toDuplicate).getParent(), 2).stream()
            .filter(tc -> tc.title.equals(oldTitle)).findFirst();

        if (first.isPresent()) {
          TraditionalTestCase duplicate = first.get();
          duplicate.title = newTitle;
          duplicate.id = hashids.encode(System.currentTimeMillis());
          
          // Strips the last path segment while keeping the trailing slash. login/Smoke splits into
          // login and Smoke; cutting 5 characters leaves login/, and the new path is login/ plus
          // the new id.
          String[] paths = toDuplicate.split("/");
          int sizeOfLastPath = paths[paths.length - 1].length();

          String parentsPath = toDuplicate.substring(0, toDuplicate.length() - sizeOfLastPath);
          String newPath = parentsPath + duplicate.id;

          final Path testCasePath = getWorkingDirectory(projectId, newPath);
          Files.createDirectories(testCasePath);

          final Path testCaseFile = testCasePath.resolve("test-case.json");
          BufferedWriter writer = Files.newBufferedWriter(testCaseFile, StandardCharsets.UTF_8);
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

}
