/*
 * Serves HTTP handlers that keep database connection configurations as JSON files named
 * database-connection.json. Each file sits in a folder named after the configuration's id, inside
 * a per-project working directory that can also hold nested user folders and a trash folder. Every
 * handler reads the project id from the "project-id" header, builds paths through the shared
 * JsonStorableObjectController, and answers with JSON: 200 on success, and an ErrorResponse body
 * with 400, 404 or 422 on failure. Lookups walk the directory tree and pick a configuration either
 * by its parent folder name (the id) or by its display name among the configurations of one
 * folder. A separate handler counts how often a query id is referenced by test cases, step
 * definitions and page actions.
 */
package nl.sellavik.receivePorts.databases;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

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
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.base.TraditionalTestCase;
import josf.model.gherkin.StepDefinition;
import josf.model.pageObjects.AllowedOption;
import josf.model.pageObjects.ItemUsage;
import josf.model.pageObjects.PageObjectModel;
import josf.model.testStep.TestStep;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseFactory;
import nl.sellavik.models.databases.DatabaseInformation;
import nl.sellavik.receivePorts.JsonStorableObjectController;
import nl.sellavik.receivePorts.StepDefinitionController;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import org.hashids.Hashids;

public class DatabaseConfigurationController {
	/**
	 * Shared logger; read and getAllModelPaths write to it when a configuration cannot be found or
	 * parsed.
	 */
	private static Logger LOG = Logger.getLogger(DatabaseConfigurationController.class.getName());
	/**
	 * Shared by every method; the static block below sets its file name and object directory once
	 * at class load, before any handler can run.
	 */
	private static JsonStorableObjectController controller = new JsonStorableObjectController();
	private static Hashids hashids;
	static {
		controller.setFileName("database-connection.json");
		controller.setObjectDirectory(Paths.get("databases", "hosts").toString());
		// The Hashids encoder is salted with the configuration file name, has a minimum length of
		// 3, and uses a restricted alphabet; it turns time-based numbers into the folder ids of
		// new configurations.
		hashids = new Hashids(controller.getFileName(), 3, "acefghkopqrstxy123456789");
	}

	/**
	 * Single parse step for every configuration read from a request or from disk. For each query
	 * variable that has allowed options but an empty described-options list, it wraps each allowed
	 * option in an AllowedOption and appends it. For example, allowed options [a, b] with no
	 * described options end up as two described options, while a variable that already has
	 * described entries is left unchanged. Parse errors surface as Jackson exceptions, which are
	 * IOException subclasses.
	 */
	private static DatabaseConfiguration getModel(String raw) throws JsonProcessingException, JsonMappingException {
		DatabaseConfiguration model = ObjectMapper.getMapper().readValue(raw, DatabaseConfiguration.class);
		if (model.getQueries() != null) {
			model.getQueries().forEach(query -> {
				if (query.getQueryVariableList() != null) {
					query.getQueryVariableList().forEach(vars -> {
						if (vars.getAllowedOptions() != null && vars.getAllowedOptions().size() > 0
								&& vars.getDescribedOptions().size() == 0) {
							vars.getAllowedOptions().stream()
									.forEach(v -> vars.getDescribedOptions().add(new AllowedOption(v)));
						}
					});
				}
			});
		}
		return model;
	}

	/**
	 * Both paths are made absolute and normalized before comparing, so ".." segments are resolved
	 * first: with base /w/p, the path /w/p/a/../../x becomes /w/x and throws. Path.startsWith
	 * compares whole name elements, so /w/pX does not count as inside /w/p. The path is returned
	 * unnormalized, exactly as given.
	 */
	private static Path requireInside(Path base, Path path) throws IOException {
		if (!path.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
			throw new IOException("Path is outside its base folder");
		}
		return path;
	}

	/**
	 * Checks against the project's working directory, which the controller builds from an empty
	 * sub path.
	 */
	private static Path insideProject(String projectId, Path path) throws IOException {
		return requireInside(controller.getWorkingDirectory(projectId, ""), path);
	}

	public static void create(RoutingContext routingContext) {
		createOrUpdate(routingContext, true);
	}

	public static void update(RoutingContext routingContext) {
		createOrUpdate(routingContext, false);

	}

	/**
	 * Overwrites every database-connection.json whose parent folder name equals dbConfig's id with
	 * the given configuration. If no file matches, nothing is written and no error is raised. An
	 * empty or null display name throws IllegalArgumentException before any disk access.
	 */
	public static void update(String projectId, DatabaseConfiguration dbConfig) throws IOException {
		if (dbConfig.getDisplayName() == null || dbConfig.getDisplayName().isEmpty()) {
			throw new IllegalArgumentException("Title field cannot be empty");
		}
		// Lambdas cannot throw checked exceptions, so I/O failures are held here and the last one
		// stored is rethrown after the walk.
		AtomicReference<IOException> exception = new AtomicReference<IOException>();
		Files.walk(controller.getWorkingDirectory(projectId, ""))
				.filter(file -> file.endsWith("database-connection.json"))
				.filter(file -> file.getParent().getFileName().toString().equals(dbConfig.getId())).parallel()
				.forEach(file -> {
					try {
						byte[] rawFile = Files.readAllBytes(file);
						String found = new String(rawFile, StandardCharsets.UTF_8);
						DatabaseConfiguration config = DatabaseConfigurationController.getModel(found);
						// Checks sibling names only when the display name changes. Keeping the
						// same name never conflicts with the file's own current title.
						if (!config.getDisplayName().equals(dbConfig.getDisplayName())) {
							// The grandparent is the folder that holds the id containers. A depth
							// of 2 reaches folder/<id>/database-connection.json for each sibling,
							// including this one, whose old name does not match the new name.
							List<DatabaseConfiguration> modelsAtSameDepth = getAllModelsInPath(file.getParent().getParent(),
									2);
							if (modelsAtSameDepth.stream()
									.filter(siblingConfig -> siblingConfig.getDisplayName().equals(dbConfig.getDisplayName())).count() > 0) {
								throw new IOException("Page Object with that name already present in this folder");
							}
						}

						// Opening the writer truncates the existing file. The incoming dbConfig is
						// written as given, not merged with the stored copy.
						BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
						writer.write(Json.encodePrettily(dbConfig));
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
	 * Any failure, including a parse error, is answered with 404 and the exception message.
	 */
	public static void read(RoutingContext routingContext) {
		int statusCode = 200;
		String dbConfigId = routingContext.request().getParam("id");
		String projectId = routingContext.request().headers().get("project-id");
		HttpServerResponse response1 = routingContext.response().putHeader("content-type", "application/json; charset=utf-8");
		DatabaseConfiguration databaseModel;
		try {
			databaseModel = DatabaseConfigurationController.read(projectId, dbConfigId);
			response1.setStatusCode(statusCode).end(Json.encodePrettily(databaseModel));
		} catch (Exception e) {
			statusCode = 404;
			ErrorResponse error = new ErrorResponse("", e.getMessage());
			response1.setStatusCode(statusCode).end(Json.encode(error.getErrorResponse()));
		}

	}

	/**
	 * Returns null rather than throwing when no file with a matching parent folder exists, or when
	 * it cannot be read. The trash folder and the root itself are excluded from the search.
	 */
	public static DatabaseConfiguration read(String projectId, String dbConfigId) {
		DatabaseConfiguration dbConfig = null;

		try {
			Path basePath = controller.getWorkingDirectory(projectId, "");
			Path trashPath = basePath.resolve("trash");

			String raw;
			Optional<Path> foundHost;
			// Try-with-resources closes the directory stream opened by Files.walk. findFirst on
			// the parallel stream still returns the first match in walk order.
			try (Stream<Path> walk = Files.walk(basePath)) {
				foundHost = walk.filter(path -> !path.startsWith(trashPath))
					.filter(path -> !path.equals(basePath)).filter(path -> path.endsWith(controller.getFileName()))
					.filter(path -> path.getParent().getFileName().toString().equals(dbConfigId)).parallel().findFirst();
			}
			// An empty Optional becomes an IOException, so "not found" takes the same
			// log-and-return-null path as a read failure.
			raw = new String(Files.readAllBytes(foundHost.orElseThrow(IOException::new)), StandardCharsets.UTF_8);
			dbConfig = DatabaseConfigurationController.getModel(raw);
		} catch (IOException hostNotFound) {
			LOG.error(hostNotFound);
			return null;
		}
		return dbConfig;

	}

	/**
	 * On success the body is {"databases": [...]}; a 422 is sent only when getDatabases throws
	 * IllegalArgumentException.
	 */
	public static void readAll(RoutingContext routingContext) {
		int statusCode = 200;
		JsonObject response;
		String projectId = routingContext.request().headers().get("project-id");

		try {
			List<DatabaseConfiguration> allDatabases = getDatabases(projectId);
			response = new JsonObject();
			response.put("databases", allDatabases);
		} catch (IllegalArgumentException e) {
			response = new ErrorResponse("1", "Error reading request file", e).getErrorResponse();
			statusCode = 422;
		}
		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	/**
	 * Parses every configuration outside the trash folder. Files that cannot be read are turned
	 * into null and then dropped. A failing walk yields an empty list instead of an error.
	 */
	private static List<DatabaseConfiguration> getDatabases(String projectId) {
		Path workingDirectory = controller.getWorkingDirectory(projectId, "");
		Path trashPath = workingDirectory.resolve("trash");
		try {
			return Files.walk(workingDirectory).filter(path -> !path.startsWith(trashPath))
					.filter(path -> !path.equals(workingDirectory))
					.filter(path -> path.endsWith(controller.getFileName())).parallel().map(path -> {
						try {
							return getModelFromDirectory(path);
						} catch (IOException ignore) {
						}
						return null;
					}).filter(Objects::nonNull).collect(Collectors.toList());
		} catch (IOException ignore) {
		}

		return Collections.emptyList();
	}

	public static void delete(RoutingContext routingContext) {
		int statusCode = 200;
		JsonObject response = new JsonObject();
		String projectId = routingContext.request().headers().get("project-id");

		try {
			String id = routingContext.request().getParam("id");
			deleteDatabase(projectId, id);
			response.put("status", "OK");
		} catch (IOException ioEx) {
			statusCode = 400;
			response = new ErrorResponse("0", ioEx.getMessage()).getErrorResponse();
		}
		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	/**
	 * Moves the id folder into a trash folder next to it. For example, work/abc resolves to
	 * work/abc/../trash/abc, which normalizes to work/trash/abc. Both the source and the target
	 * must lie inside the project. An existing entry with the same id in trash aborts the move,
	 * and the handler then answers 400 with the message.
	 */
	private static void deleteDatabase(String projectId, String id) throws IOException {
		Path from = insideProject(projectId, controller.getWorkingDirectory(projectId, id));
		Path to = insideProject(projectId, from.resolve("../trash").resolve(id));
		Files.createDirectories(from.resolve("../trash"));
		if (Files.exists(to)) {
			throw new IOException("Database file already present in trash folder");
		}
		Files.move(from, to);
	}

	/**
	 * Expects the body to carry a "databaseConfiguration" object, plus a "directory" string when
	 * creating. Create writes to directory/<newId>/database-connection.json. Update locates the
	 * existing file by its id folder anywhere in the project. Both paths recompute the JDBC URL
	 * from the database type through DatabaseFactory. Any IOException, including a JSON parse
	 * error, gives 400 and echoes the request in the error body.
	 */
	public static void createOrUpdate(RoutingContext routingContext, boolean create) {
		int statusCode = 200;
		JsonObject request = routingContext.body().asJsonObject();
		String projectId = routingContext.request().headers().get("project-id");
		JsonObject response;
		try {
			String raw = request.getJsonObject("databaseConfiguration").toString();
			DatabaseConfiguration dbConfig = getModel(raw);
			Path path;
			if (create) {
				// Encodes the current milliseconds together with a random number from 0 to 999.
				// Two creations in the same millisecond therefore get different ids unless the
				// random numbers also match.
				dbConfig.setId(hashids.encode(System.currentTimeMillis(), new Random().nextInt(1000)));
				String jdbcURL = DatabaseFactory.getDatabaseInfo(dbConfig.getDatabaseType())
						.getConnectionString(dbConfig);
				dbConfig.setJdbcUrl(jdbcURL);
				// Validation runs after the JDBC URL is built, so a configuration whose type
				// yields no URL is rejected here.
				if (dbConfig.getDisplayName() == null || dbConfig.getJdbcUrl() == null
						|| dbConfig.getDisplayName().isEmpty()) {
					throw new IOException("Please provide correct database details", null);
				}

				// The requested directory is checked to lie inside the project before the id
				// folder is created under it.
				path = insideProject(projectId, controller.getWorkingDirectory(projectId, request.getString("directory")));
				path = path.resolve(dbConfig.getId());
				Files.createDirectories(path);
				path = path.resolve(controller.getFileName());
			} else {
				path = Files.walk(controller.getWorkingDirectory(projectId, ""))
						.filter(file -> file.endsWith(controller.getFileName()))
						.filter(file -> file.getParent().getFileName().toString().equals(dbConfig.getId())).findFirst()
						.orElseThrow(() -> new IOException("File not found!"));

				DatabaseInformation dbInfo = DatabaseFactory.getDatabaseInfo(dbConfig.getDatabaseType());
				String jdbcURL = dbInfo.getConnectionString(dbConfig);
				dbConfig.setJdbcUrl(jdbcURL);
			}
			// Built before writing, so the response holds the complete configuration including its
			// id and JDBC URL.
			response = new JsonObject(Json.encodePrettily(dbConfig));
			BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
			writer.write(Json.encodePrettily(dbConfig));
			writer.close();
		} catch (IOException noNewDirs) {
			statusCode = 400;
			response = new ErrorResponse("", "Unable to write Database configuration", request).getErrorResponse();
		}
		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(response.encode());
	}

	public static void getDirectoryStructure(RoutingContext routingContext) {
		int statusCode = 200;
		JsonObject response = new JsonObject();
		String projectId = routingContext.request().headers().get("project-id");

		try {
			// The depth of 1000 lets the listing cover deeply nested user folders.
			List<String> listOfFiles = getAllModelPaths(controller.getWorkingDirectory(projectId, ""), 1000);
			response.put("listOfFiles", listOfFiles);
		} catch (IOException e) {
			statusCode = 400;
			response = new ErrorResponse("0", "Unable to read the database directory ").getErrorResponse();
		}
		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));

	}

	/**
	 * Returns one string per entry, relative to basePath; basePath is created first if it is
	 * missing. Plain folders are listed as their relative path. Id folders are skipped because
	 * they contain the configuration file, and each configuration file is listed as a label
	 * instead.
	 */
	private static List<String> getAllModelPaths(Path basePath, int maxDepth) throws IOException {
		Path trashPath = basePath.resolve("trash");
		if (!Files.exists(basePath)) {
			Files.createDirectories(basePath);
		}
		return Files.walk(basePath, maxDepth).filter(path -> !path.startsWith(trashPath))
				.filter(path -> !path.equals(basePath)).parallel().flatMap(path -> {
					if (Files.isDirectory(path)) {
						// only list folders that are not a database configuration container
						if (!Files.exists(path.resolve("database-connection.json"))) {
							String filepath = path.toString().replace(basePath.toString(), "");
							return Stream.of(filepath);
						}
					} else if (path.endsWith(controller.getFileName())) {
						try {

							DatabaseConfiguration found = getModelFromDirectory(path);
							String title = found.getDisplayName();
							// Example: base /w, file /w/prod/x1y/database-connection.json, title
							// Main, id x1y. Stripping the base gives
							// /prod/x1y/database-connection.json. Removing /x1y gives
							// /prod/database-connection.json. Putting the title in place of the
							// file name gives /prod/Main, and the final label is
							// /prod/Main.x1y.database-connection.
							String filepath = path.toString().replace(basePath.toString(), "")
									.replace(File.separator + found.getId(), "")
									.replace("database-connection.json", title) + "." + found.getId()
									+ ".database-connection";
							return Stream.of(filepath);
						} catch (IOException e) {
							// An unreadable configuration is logged and omitted from the listing
							// instead of failing the whole request.
							LOG.error("Error reading database model from path: " + path, e);
						}
					}
					return Stream.empty();
				}).collect(Collectors.toList());
	}

	/**
	 * Accepts either the id folder or the configuration file itself; a missing file raises
	 * IOException with its path in the message.
	 */
	private static DatabaseConfiguration getModelFromDirectory(Path filePath) throws IOException {
		if (!filePath.endsWith("database-connection.json")) {
			filePath = filePath.resolve("database-connection.json");
		}
		if (!Files.exists(filePath)) {
			throw new IOException(String.format("File not %s found", filePath.toString()));
		}
		DatabaseConfiguration dbConfig = getModel(new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8));
		return dbConfig;
	}

	public static void createDirectory(RoutingContext routingContext) {
		int statusCode = 200;
		JsonObject request = routingContext.body().asJsonObject();
		JsonObject response = new JsonObject();
		String projectId = routingContext.request().headers().get("project-id");

		String name = request.getString("name");
		String directory = request.getString("directory");
		// A missing directory defaults to the root, so the new folder is created at the top of the
		// project.
		directory = (directory != null) ? directory : "/";

		try {
			// Joins directory and name with "/" and requires the result to stay inside the
			// project.
			Path path = insideProject(projectId, controller.getWorkingDirectory(projectId, directory.concat("/").concat(name)));
			Files.createDirectories(path);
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
	 * A folder is moved directly to the new path. Otherwise the last element of each path is
	 * treated as a display name. For example, "prod/Main" to "prod/Primary" finds the
	 * configuration titled Main among the configurations under prod and rewrites it as Primary
	 * through update, which checks for sibling name clashes. The id folder itself keeps its name.
	 */
	public static void rename(RoutingContext routingContext) {
		int statusCode = 200;
		JsonObject request = routingContext.body().asJsonObject();
		JsonObject response = new JsonObject();
		String projectId = routingContext.request().headers().get("project-id");

		String oldPath = request.getString("oldPath");
		String newPath = request.getString("newPath");

		try {
			Path oldLocation = insideProject(projectId, controller.getWorkingDirectory(projectId, oldPath));
			Path newLocation = insideProject(projectId, controller.getWorkingDirectory(projectId, newPath));
			if (Files.isDirectory(oldLocation)) {
				Files.move(oldLocation, newLocation);
			} else {
				String oldTitle = Paths.get(oldPath).getFileName().toString();
				String newTitle = Paths.get(newPath).getFileName().toString();
				// getParent of the old location is the folder that lists the configuration by
				// title; depth 2 reaches its id containers.
				Optional<DatabaseConfiguration> first = getAllModelsInPath(
						oldLocation.getParent(), 2).stream()
								.filter(config -> config.getDisplayName().equals(oldTitle)).findFirst();
				if (first.isPresent()) {
					DatabaseConfiguration newModel = first.get();
					newModel.setDisplayName(newTitle);
					update(projectId, newModel);
				} else {
					throw new IOException("No such file available");
				}
			}
		} catch (IOException ioEx) {
			statusCode = 400;
			response = new ErrorResponse("", "Unable to rename file or folder", request, ioEx).getErrorResponse();
		}

		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	/**
	 * Depth counts from the given folder, so 2 covers folder/<id>/database-connection.json and
	 * nothing deeper. Files that fail to parse are dropped; a missing folder makes Files.walk
	 * throw IOException to the caller.
	 */
	private static List<DatabaseConfiguration> getAllModelsInPath(Path path, int maxDepth) throws IOException {
		return Files.walk(path, maxDepth).filter(file -> file.endsWith("database-connection.json")).parallel()
				.map(file -> {
					try {
						return getModel(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
					} catch (IOException ex) {
						return null;
					}
				}).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * The path parameter has the form folder/title. A path with no parent searches the project
	 * root. The last element is matched against display names, and no match gives 400.
	 */
	public static void getModelByPath(RoutingContext routingContext) {
		int statusCode = 200;
		JsonObject response = new JsonObject();
		String projectId = routingContext.request().headers().get("project-id");
		try {
			String path = routingContext.request().getParam("path");
			String parentPath = "";
			if (new File(path).getParent() != null) {
				parentPath = new File(path).getParent();
			}
			Optional<DatabaseConfiguration> first = getAllModelsInPath(
					insideProject(projectId, controller.getWorkingDirectory(projectId, parentPath)), 2).parallelStream()
							.filter(config -> config.getDisplayName().equals(new File(path).getName())).findFirst();
			if (first.isPresent()) {
				DatabaseConfiguration model = first.get();
				response = new JsonObject(Json.encode(model));
			} else {
				statusCode = 400;
				response = new ErrorResponse("", "Unable to move to find: " + path).getErrorResponse();
			}
		} catch (IOException e) {
			statusCode = 400;
			response = new ErrorResponse("", e.getMessage()).getErrorResponse();
		}
		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	public static void move(RoutingContext routingContext) {
		int statusCode = 200;
		JsonObject request = routingContext.body().asJsonObject();
		JsonObject response = new JsonObject();
		String originPath = request.getString("originPath");
		String targetPath = request.getString("targetPath");
		String projectId = routingContext.request().headers().get("project-id");

		try {
			Path target = insideProject(projectId, controller.getWorkingDirectory(projectId, targetPath));
			Path origin = insideProject(projectId, controller.getWorkingDirectory(projectId, originPath));

			String oldTitle = Paths.get(originPath).getFileName().toString();

			// refuse the move when a database connection or folder with the same name already exists in the target
			long countSameFiles = getAllModelsInPath(target, 2).stream()
					.filter(config -> config.getDisplayName().equals(oldTitle)).count();
			// Depth 1 lists only the target's direct children; the target itself is excluded so
			// its own name never counts.
			long countSameDirectories = Files.walk(target, 1).filter(dir -> !dir.equals(target))
					.filter(dir -> dir.getFileName().toString().equals(oldTitle)).count();

			if (countSameFiles + countSameDirectories != 0) {
				throw new IOException("An item or folder with that name already exists in that directory");
			}
			// If this is a directory... just move it over to its new location
			if (Files.isDirectory(origin)) {
				// A folder keeps its name and is placed inside the target.
				Files.move(origin, target.resolve(origin.getFileName()));
			} else {
				Optional<DatabaseConfiguration> first = getAllModelsInPath(origin.getParent(), 2).stream()
						.filter(model -> model.getDisplayName().equals(oldTitle)).findFirst();
				if (first.isPresent()) {
					DatabaseConfiguration model = first.get();
					// A configuration is moved by relocating its id folder, which is found next to
					// the title-based origin path.
					Path configPath = origin.getParent().resolve(model.getId());
					Files.move(configPath, target.resolve(configPath.getFileName()));
				} else {
					throw new IOException("No such file available");
				}
			}
		} catch (IOException ioEx) {
			statusCode = 400;
			response = new ErrorResponse("", ioEx.getMessage(), request, ioEx).getErrorResponse();
		}
		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	/**
	 * Acts only when the path does not name an existing folder; for a folder, or when no
	 * configuration has the given title, it still answers 200 with an empty body. The copy gets
	 * the new title and a new id, and is written into a fresh id folder beside the source.
	 */
	public static void duplicate(RoutingContext routingContext) {
		int statusCode = 200;
		JsonObject response = new JsonObject();
		String toDuplicate = routingContext.request().getParam("path");
		String title = routingContext.request().getParam("title");
		String projectId = routingContext.request().headers().get("project-id");

		try {
			Path duplicateSource = insideProject(projectId, controller.getWorkingDirectory(projectId, toDuplicate));
			if (!Files.isDirectory(duplicateSource)) {
				String oldTitle = Paths.get(toDuplicate).getFileName().toString();
				String newTitle = Paths.get(title).getFileName().toString();
				Optional<DatabaseConfiguration> first = getAllModelsInPath(
						duplicateSource.getParent(), 2).stream()
								.filter(config -> config.getDisplayName().equals(oldTitle)).findFirst();
				if (first.isPresent()) {
					DatabaseConfiguration duplicate = first.get();
					duplicate.setDisplayName(newTitle);
					// Unlike create, the id is encoded from the current milliseconds alone.
					duplicate.setId(hashids.encode(System.currentTimeMillis()));
					// Splits on "/" to drop the title. For example, "prod/Main" keeps "prod/", so
					// the copy goes to "prod/<newId>".
					String[] paths = toDuplicate.split("/");
					int sizeOfLastPath = paths[paths.length - 1].length();
					String parentsPath = toDuplicate.substring(0, toDuplicate.length() - sizeOfLastPath);
					String newPath = parentsPath + duplicate.getId();
					Path configPath = insideProject(projectId, controller.getWorkingDirectory(projectId, newPath));
					Files.createDirectories(configPath);
					Path configFile = configPath.resolve(controller.getFileName());
					BufferedWriter writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8);
					writer.write(Json.encodePrettily(duplicate));
					writer.close();
				}
			}
		} catch (IOException ioEx) {
			statusCode = 400;
			response = new ErrorResponse("", "Unable to move to duplicate: " + toDuplicate, null, ioEx)
					.getErrorResponse();
		}
		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));

	}

	/**
	 * The path parameter's parent is the folder holding the configuration. When id is anything but
	 * the literal "undefined", that folder's id subfolder is trashed; otherwise the parent folder
	 * itself is trashed.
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
			// this removes the database-connection container
			Path toDeletePath = requireInside(root, controller.getWorkingDirectory(projectId, toDelete).getParent());
			if (!id.equals("undefined")) {
				toDeletePath = requireInside(root, toDeletePath.resolve(id));
			}
			// The millisecond suffix keeps repeated deletions of the same id apart. For example,
			// id x1y becomes trash/x1y-<millis>.
			Path trashTarget = requireInside(trashDirectory,
					trashDirectory.resolve(id + "-" + System.currentTimeMillis()));
			if (!Files.exists(trashDirectory)) {
				Files.createDirectories(trashDirectory);
			}
			Files.move(toDeletePath, trashTarget);
		} catch (IOException ioEx) {
			statusCode = 400;
			response = new ErrorResponse("", "Unable to move to trash: " + toDelete, null, ioEx).getErrorResponse();
		}

		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	/**
	 * Loads every page object, test case and step definition of the project. It emits one
	 * ItemUsage for each test case, step definition or page action that references the query id at
	 * least once. Because the entries are added from parallel streams, the order of the list
	 * varies between calls.
	 */
	public static void collectQueryUsage(RoutingContext routingContext) {
		int statusCode = 200;
		String queryId = routingContext.request().getParam("id");
		String projectId = routingContext.request().headers().get("project-id");

		List<PageObjectModel> pageObjectModels = PageObjectController.readAllModels(projectId);
		List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
		List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);
		// filled from parallel streams below
		List<ItemUsage> usageList = Collections.synchronizedList(new ArrayList<ItemUsage>());

		testCases.parallelStream().filter(testCase -> testCase.steps != null).forEach(testCase -> {
			// Holds the per-item sum of main steps and post-condition steps; it is local to each
			// test case.
			AtomicLong count = new AtomicLong(0);
			Long usages = 0L;
			usages = getQueryUsages(testCase.steps, queryId);
			// Post-condition steps count toward the same test case as its main steps.
			if (testCase.postCondition != null && testCase.postCondition.steps != null) {
				usages += getQueryUsages(testCase.postCondition.steps, queryId);
			}
			count.addAndGet(usages);
			if (count.get() > 0) {
				ItemUsage usage = new ItemUsage("test case", testCase.id, testCase.title, count.get());
				usageList.add(usage);
			}
		});

		stepDefinitions.parallelStream().filter(stepDefinition -> stepDefinition.gluecode.teststeps != null)
				.forEach(stepDefinition -> {
					AtomicLong count = new AtomicLong(0);
					Long usages = 0L;
					usages = getQueryUsages(stepDefinition.gluecode.teststeps, queryId);

					count.addAndGet(usages);
					if (count.get() > 0) {
						ItemUsage usage = new ItemUsage("step definition", stepDefinition.id,
								stepDefinition.keyword + " " + stepDefinition.text, count.get());
						usageList.add(usage);
					}
				});

		// Page actions are reported under their page object's id with the action's own title.
		pageObjectModels.parallelStream().forEach(pageObjectModel -> {
			pageObjectModel.getActionList().parallelStream().forEach(pageAction -> {
				Long usages = 0L;
				usages = getQueryUsages(pageAction.getSteps().toArray(new TestStep[0]), queryId);
				if (usages > 0) {
					ItemUsage usage = new ItemUsage("page action", pageObjectModel.getId(), pageAction.getTitle(),
							usages);
					usageList.add(usage);
				}
			});
		});

		routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(usageList));
	}

	/**
	 * Counts recursively. A step with a database action adds 1 when its queryId equals the given
	 * id, and its group is never examined. A group step adds the counts of its steps and of its
	 * else clause. Example for q1: [db(q1), group{[db(q1), db(q2)], else [db(q1)]}] gives 1 + 1 +
	 * 1 = 3.
	 */
	private static Long getQueryUsages(TestStep[] steps, String queryId) {
		long usages = 0L;
		for (TestStep step : steps) {
			if (step.databaseAction != null) {
				if (step.databaseAction != null && step.databaseAction.queryId != null
						&& step.databaseAction.queryId.equals(queryId)) {
					usages += 1;
				}
			} else if (step.testStepGroup != null) {
				usages += getQueryUsages(step.testStepGroup.testSteps, queryId);
				if (step.testStepGroup.groupCondition != null && step.testStepGroup.groupCondition.elseClause != null) {
					usages += getQueryUsages(step.testStepGroup.groupCondition.elseClause.testSteps, queryId);
				}
			}
		}
		return usages;
	}
}
