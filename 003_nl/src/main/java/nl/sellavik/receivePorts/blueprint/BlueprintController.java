package nl.sellavik.receivePorts.blueprint;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.client.WebClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import josf.adapters.omnext.OmNextAdapter;
import josf.adapters.omnext.models.OmXml;
import josf.model.pageObjects.PageObjectModel;
import josf.util.BlueprintUtils;
import josf.util.Logger;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.JsonStorableObjectController;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;

import org.hashids.Hashids;

import webApp.Starter;

/**
 * Static route handlers for blueprint models. Each model lives in a directory named after its id,
 * holding the model file plus one JSON file per blueprint version. The "project-id" header selects
 * the project's working directory.
 */
public class BlueprintController {

    private static Logger LOG = Logger.getLogger(BlueprintController.class.getName());

    /**
     * Only static members; no instances are created.
     */
    private BlueprintController() {
    }

    private static JsonStorableObjectController controller = new JsonStorableObjectController();
    private static Hashids hashids;
    private static final String PROJECT_ID_HEADER = "project-id";

    static {
        controller.setFileName("blueprint.json");
        controller.setObjectDirectory("blueprints");
        // The salt is the model file name, so the file name must be set first. Changing it changes
        // every id generated afterwards, while existing ids stay as directory names. Ids are at
        // least 3 characters long and drawn only from the given alphabet.
        hashids = new Hashids(controller.getFileName(), 3, "acefghkopqrstxy123456789");
    }

    /**
     * Method which handles incoming requests to compare two versions of a blueprint
     *
     * @param routingContext of the specific http request, the data from the request can be extracted from this
     */
    public static void compareBlueprints(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 201;
        // Get and set parameters needed to fetch the needed object
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        String blueprintModelId = routingContext.request().getParam("modelId");
        String originalId = routingContext.request().getParam("originalId");
        String modifiedId = routingContext.request().getParam("modifiedId");
        BlueprintVersion original = new BlueprintVersion(originalId);
        BlueprintVersion modified = new BlueprintVersion(modifiedId);
        // Get reference to the response object
        HttpServerResponse response = routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8");
        // Set status code and return object as JSON
        response.setStatusCode(statusCode).end(Json.encodePrettily(compareBlueprints(projectId, blueprintModelId,
                original, modified)));
    }

    /**
     * Method which returns the differences between two versions of a blueprint
     *
     * @param projectId        to specify which project the query belongs to
     * @param blueprintModelId identifier of the blueprint model containing the versions
     * @param original         identifier of the original blueprint
     * @param modified         identifier of the modified blueprint
     * @return a list with the differences between both versions
     */
    private static List<BlueprintDifference> compareBlueprints(String projectId, String blueprintModelId,
                                                               BlueprintVersion original,
                                                               BlueprintVersion modified) {
        BlueprintDifferenceController differenceController =
                new BlueprintDifferenceController(getPathById(projectId, blueprintModelId));
        return differenceController.getDifferences(original, modified);
    }

    /**
     * Each uploaded file is stored as a new version of the model given by "id". With no uploads
     * the answer is 201 with an empty object.
     */
    public static void importBlueprint(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 201;
        // Get and set parameters needed to fetch the needed object
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        String id = routingContext.request().getParam("id");

        JsonObject response = new JsonObject();

        // Loop trough uploaded files
        for (FileUpload rawBlueprint : routingContext.fileUploads()) {
            try {
                // A random name keeps repeated imports into the same model from overwriting
                // earlier versions. The name without ".json" becomes the version id.
                String rawFileName = UUID.randomUUID().toString().concat(".json");
                Path uploadPath = Paths.get(rawBlueprint.uploadedFileName());

                // Check if the uploaded document is a valid blueprint (omxml) document
                if (isValidOmXmlFile(uploadPath)) {
                    Path toPlaceIn = getPathById(projectId, id);
                    Files.createDirectories(toPlaceIn);
                    Files.move(uploadPath, toPlaceIn.resolve(rawFileName));

                    // Read updated model and add response to response object
                    BlueprintModel updatedModel = read(projectId, id);
                    response = new JsonObject(Json.encodePrettily(updatedModel));
                } else {
                    // Not a valid or not matching blueprint file
                    Files.delete(uploadPath);
                    // Once set, 417 stays for the rest of the loop even if later files succeed.
                    statusCode = 417;
                }
            } catch (IOException e) {
                // Something went wrong while writing the blueprint
                response = new ErrorResponse("", "Unable to save blueprint", e).getErrorResponse();
                statusCode = 417;
            }
        }

        // Set status code and return object as JSON
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }


    /**
     * Fetches a scan by scanId from the blueprint service, using the project's stored key and the
     * app key from the body. Its "data" payload is written as a version file named after the
     * scanId.
     */
    public static void downloadBlueprint(RoutingContext routingContext) {
        // JSON object from the body
        JsonObject request = routingContext.body().asJsonObject();

        // Get and set parameters needed to fetch the needed object
        String id = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);

        // Retrieve the api key from the secret storage
        String apiKey;
        try {
            // A missing stored key surfaces as IllegalArgumentException and is treated the same as
            // null.
            apiKey = SecretStorageRoutes.getIntegrationKey("__omnextKey__", projectId);
        } catch (IllegalArgumentException noKey) {
            apiKey = null;
        }

        // Get the keys needed to connect to the OmNext api
        String appKey = request.getString("appKey");
        String scanId = request.getString("scanId");

        // Returns before any outbound call when the project has no stored key.
        if (apiKey == null) {
            routingContext.response().setStatusCode(403).putHeader("content-type", "application/json; charset=utf-8").end("No api key found.");
            return;
        }

        WebClient client = WebClient.create(routingContext.vertx());
        client
                .getAbs(getServiceUrl() + "/v1/applicationblueprints/" + scanId)
                .putHeader("ApiKey", apiKey)
                .putHeader("PortalKey", appKey)
                .send()
                .onSuccess(blueprintResponse -> {
                    // The callback runs after the handler has returned, so status and body are
                    // kept local to it.
                    JsonObject response = new JsonObject();
                    int statusCode = 201;
                    try {
                        // Construct reader to handle large blueprint files and construct writer to write them
                        // to the project directory.
                        StreamReadConstraints constraints = StreamReadConstraints.builder()
                                .maxStringLength(Integer.MAX_VALUE)
                                .build();
                        JsonFactory jsonFactory = new JsonFactory();
                        jsonFactory.setStreamReadConstraints(constraints);

                        ObjectMapper mapper = new ObjectMapper(jsonFactory);

                        String rawFileName = scanId.concat(".json");
                        Path destinationDirectory = getPathById(projectId, id);
                        Files.createDirectories(destinationDirectory);
                        // The scanId comes from the request body and becomes part of the file
                        // name, so the joined path is normalized and must stay inside the model
                        // directory. For example, a scanId of "../../x" normalizes to a path
                        // outside it and is rejected before anything is written.
                        Path normalizedDirectory = destinationDirectory.normalize();
                        Path filepath = Paths.get(destinationDirectory.toString(), rawFileName).normalize();
                        if (!filepath.startsWith(normalizedDirectory) || filepath.equals(normalizedDirectory)) {
                            throw new IOException("Invalid scan id");
                        }

                        // Read and construct json objects needed to write the blueprint file
                        String bodyString = blueprintResponse.bodyAsString();
                        JsonNode fullJson = mapper.readTree(bodyString);
                        JsonNode dataNode = fullJson.get("data");

                        // Validate json
                        if (dataNode == null || !dataNode.isTextual()) {
                            throw new IOException("Invalid JSON structure: Missing 'data' field or incorrect format");
                        }

                        // Retrieve and parse data object
                        JsonObject dataObject = new JsonObject(dataNode.asText());

                        // Write file using the created JsonObject
                        try (BufferedWriter writer = Files.newBufferedWriter(filepath, StandardCharsets.UTF_8)) {
                            writer.write(Json.encodePrettily(dataObject));
                        }

                        // Validation reads from disk, so it runs after the write; a rejected file
                        // is deleted again.
                        if (isValidOmXmlFile(filepath)) {
                            // Read updated model and add response to response object
                            BlueprintModel updatedModel = read(projectId, id);
                            response = new JsonObject(Json.encodePrettily(updatedModel));
                        } else {
                            // Not a valid or not matching blueprint file
                            Files.delete(filepath);
                            statusCode = 417;
                        }
                    } catch (IOException e) {
                        // Something went wrong while writing the blueprint
                        response = new ErrorResponse("", "Unable to save blueprint", e).getErrorResponse();
                        statusCode = 417;
                    }

                    routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
                })
                .onFailure(err -> {
                    // Only connection-level errors arrive here. An HTTP error status from the
                    // service still reaches onSuccess, where the missing "data" field turns it
                    // into the 417 error response.
                    System.out.println("Something went wrong " + err.getMessage());
                    routingContext.response()
                            .setStatusCode(417)
                            .putHeader("content-type", "application/json; charset=utf-8")
                            .end(err.getMessage());
                });

    }

    /**
     * The blueprint service's address, from the server setting "blueprintServiceUrl"; without it
     * the OmNext API over https.
     */
    private static String getServiceUrl() {
        return Starter.config.getString("blueprintServiceUrl", "https://api.omnext.net");
    }

    /**
     * A file counts as a blueprint only when it maps to OmXml with a non-null hash. Parse failures
     * are logged and return false.
     */
    private static boolean isValidOmXmlFile(Path uploadPath) {
        try {
            OmXml parsed = josf.util.ObjectMapper.getMapper().readValue(uploadPath.toFile(), OmXml.class);
            return parsed.hash != null;
        } catch (IOException error) {
            LOG.error("This is not a valid blueprint (omxml) file", error);
            return false;
        }
    }

    /**
     * Walks the whole project tree for a directory named blueprintModelId that holds the model
     * file. Returns null when none matches or the walk fails. If several match, the parallel
     * forEach leaves it undefined which one is kept.
     */
    private static Path getPathById(String projectId, String blueprintModelId) {
        AtomicReference<Path> foundPath = new AtomicReference<>();

        // Files.walk holds open directory handles until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> files = Files.walk(controller.getWorkingDirectory(projectId, ""))) {
            files
                    .filter(file -> file.endsWith(controller.getFileName()))
                    .filter(file -> file.getParent().getFileName().toString().equals(blueprintModelId)).parallel()
                    .forEach(file -> foundPath.set(file.getParent()));
        } catch (IOException e) {
            LOG.error("Error walking page object model path.", e);
        }

        return foundPath.get();
    }


    /**
     * This method handles the creating of the new Application blueprint project.
     *
     * @param routingContext of the specific http request, the data from the request can be extracted from this
     */
    public static void create(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // JSON object from the body
        JsonObject request = routingContext.body().asJsonObject();
        // Create default response object
        JsonObject response = new JsonObject();
        // Get parameters needed to create the blueprint
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        String name = request.getString("name");
        String appKey = request.getString("appKey");
        String directory = request.getString("directory");

        // Create hash id from timestamp
        String hashId = hashids.encode(System.currentTimeMillis());
        // Add id to request object
        request.put("id", hashId);
        // Get working directory
        Path path = controller.getWorkingDirectory(projectId, directory);

        try {
            // Append id to the path and create directory
            path = path.resolve(hashId);
            Files.createDirectories(path);

            // Construct the blueprint model
            BlueprintModel model = new BlueprintModel();
            model.setTitle(name);
            model.setId(hashId);
            model.setAppKey(appKey);
            model.setObjectType("BlueprintModel");

            // Create buffer writer to write the new project file
            try (BufferedWriter writer = Files.newBufferedWriter(path.resolve(controller.getFileName()), StandardCharsets.UTF_8)) {
                writer.write(Json.encodePrettily(model));
            }

            response = new JsonObject(Json.encodePrettily(model));
        } catch (IOException noNewDirs) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to write blueprint", request).getErrorResponse();
        }
        // Set status code and return object as JSON
        routingContext.response().setStatusCode(statusCode).putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    public static void getListOfScans(RoutingContext routingContext) {
        // JSON object from the body
        JsonObject request = routingContext.body().asJsonObject();
        // Get and set parameters needed to fetch the needed object
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        String appKey = request.getString("appKey");

        // Retrieve the api key from the secret storage
        String apiKey;
        try {
            apiKey = SecretStorageRoutes.getIntegrationKey("__omnextKey__", projectId);
        } catch (IllegalArgumentException noKey) {
            apiKey = null;
        }

        // Check if both appKey and apiKey are present
        if (apiKey == null || appKey == null) {
            // Create a JSON object to inform the user about the missing keys
            JsonObject errorResponse = new JsonObject()
                    .put("error", "Bad Request")
                    .put("message", "Required keys are missing for authentication or application selection.")
                    .put("missingKeys", (apiKey == null ? "apiKey" : "") + (appKey == null ? (apiKey == null ? ", appKey" : "appKey") : ""));

            // Respond with HTTP status 400 (Bad Request)
            routingContext.response().setStatusCode(400)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(errorResponse.encodePrettily());
            return;
        }

        try {
            WebClient client = WebClient.create(routingContext.vertx());
            client
                    .getAbs(getServiceUrl() + "/v1/applicationblueprints")
                    .putHeader("ApiKey", apiKey)
                    .putHeader("PortalKey", appKey)
                    .send()
                    .onSuccess(incomingResponse -> {

                        int statusCode = incomingResponse.statusCode();
                        // 200 is mapped to versions; 400 and 401 get their own messages, and any
                        // other status is passed through with a generic one.
                        switch (statusCode) {
                            case 200:
                                // Map response array to list of blueprintVersions
                                List<BlueprintVersion> versions = new ArrayList<>();
                                JsonArray versionArray = incomingResponse.bodyAsJsonArray();
                                for (Object object : versionArray) {
                                    BlueprintVersion version = new BlueprintVersion();
                                    JsonObject rawObject = (JsonObject) object;
                                    version.setScanId(rawObject.getString("id"));

                                    String formattedDate;
                                    try {
                                        // Convert scan date to required format
                                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        Date date = inputFormat.parse(rawObject.getString("scanDate"));
                                        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                        // DateFormat.parse(String) reads from the start and
                                        // ignores any trailing text, so fractional seconds or a
                                        // zone suffix are dropped. The time is read in the
                                        // server's default zone. For example,
                                        // "yyyy-MM-ddTHH:mm:ss" input comes out as "dd-MM-yyyy
                                        // HH:mm:ss".
                                        formattedDate = outputFormat.format(date);
                                    } catch (ParseException e) {
                                        // If parsing fails, default to the original date string
                                        formattedDate = rawObject.getString("scanDate");
                                    }

                                    // Set required fields from response object
                                    version.setDate(formattedDate);
                                    version.setName(rawObject.getString("appName"));
                                    version.setVersion(rawObject.getString("techVersion"));
                                    version.setRevision(rawObject.getString("revision"));
                                    versions.add(version);
                                }

                                // Send the response to the client
                                routingContext.response()
                                        .setStatusCode(200)
                                        .putHeader("content-type", "application/json; charset=utf-8")
                                        .end(Json.encodePrettily(versions));
                                break;
                            case 400:
                                routingContext.response()
                                        .setStatusCode(400)
                                        .putHeader("content-type", "application/json; charset=utf-8")
                                        .end(Json.encodePrettily(new JsonObject().put("error", "Bad Request: Check the request parameters.")));
                                break;
                            case 401:
                                routingContext.response()
                                        .setStatusCode(401)
                                        .putHeader("content-type", "application/json; charset=utf-8")
                                        .end(Json.encodePrettily(new JsonObject().put("error", "Unauthorized: Check your API key.")));
                                break;
                            default:
                                routingContext.response()
                                        .setStatusCode(statusCode)
                                        .putHeader("content-type", "application/json; charset=utf-8")
                                        .end(Json.encodePrettily(new JsonObject().put("error", "Unexpected response from the server.")));
                                break;
                        }
                    })
                    .onFailure(err -> {
                        System.out.println("Something went wrong " + err.getMessage());
                        routingContext.response()
                                .setStatusCode(417)
                                .putHeader("content-type", "application/json; charset=utf-8")
                                .end(err.getMessage());
                    });
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * This method handles the updating of an existing blueprint model (Json). The http status
     * code returned depends on the success or failure of the request.
     *
     * @param routingContext of the specific http request, the data from the request can be extracted from this
     */
    public static void update(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // JSON object from the body
        JsonObject request = routingContext.body().asJsonObject();
        // Get and set parameters needed to fetch the needed object
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        // Model used to update the existing model
        BlueprintModel model = null;
        try {
            // Map the model parameter from the request to the model
            model = josf.util.ObjectMapper.getMapper().readValue(request.toString(), BlueprintModel.class);
            // Throw exception if title contains invalid characters
            if (model.getTitle().matches(".*[\\/?<>\\\\:\\*|\"].*")) {
                throw new IOException("The title cannot contain one of these characters; /,?,<,>,\\,:,*,|,\"");
            }
            // Update existing model
            update(projectId, model);
            // Set status code and return object as JSON
            routingContext.response().setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(model));
        } catch (IOException g) {
            // Get the error message to display to the user
            String errorMessage = g.getMessage();
            // Set and open response object
            statusCode = 422;
            JsonObject response = new ErrorResponse("0", errorMessage, request, g).getErrorResponse();
            // Set status code and return object as JSON
            routingContext.response().setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
        }
    }

    /**
     * This method retrieves the blueprint from a specific file available in the blueprint directory.
     *
     * @param routingContext of the http request
     */
    public static void read(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // Get and set parameters needed to fetch the needed object
        String objectId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        // Get reference to the response object
        HttpServerResponse response = routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8");
        try {
            // Retrieve blueprint
            BlueprintModel model = read(projectId, objectId);
            // Set status code and return object as JSON
            response.setStatusCode(statusCode).end(Json.encodePrettily(model));
        } catch (Exception e) {
            // Any failure, including an unknown id, is answered with 404.
            statusCode = 404;
            ErrorResponse error = new ErrorResponse("", e.getMessage());
            // Set status code and return object as JSON
            response.setStatusCode(statusCode).end(Json.encode(error.getErrorResponse()));
        }
    }

    /**
     * This method adapts a specific blueprint version into page object models.
     *
     * @param routingContext of the http request
     */
    public static void adaptBlueprint(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // Get and set parameters needed to fetch the needed object
        String modelId = routingContext.request().getParam("modelId");
        // blueprintId is a version file name without ".json".
        String blueprintId = routingContext.request().getParam("blueprintId");
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);

        // Get reference to the response object
        HttpServerResponse response = routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8");
        try {
            // Retrieve blueprint
            Map<String, PageObjectModel> model = adaptBlueprint(projectId, modelId, blueprintId);
            // Set status code and return object as JSON
            response.setStatusCode(statusCode).end(Json.encodePrettily(model));
        } catch (Exception e) {
            statusCode = 404;
            ErrorResponse error = new ErrorResponse("", e.getMessage());
            // Set status code and return object as JSON
            response.setStatusCode(statusCode).end(Json.encode(error.getErrorResponse()));
        }

    }

    /**
     * This method retrieves the model information available in the directory specified in the projectId parameter.
     *
     * @param projectId of the current project
     * @param modelId   which specifies which model to return
     * @return the blueprint matching the given identifier
     */
    public static BlueprintModel read(String projectId, String modelId) {
        AtomicReference<BlueprintModel> foundModel = new AtomicReference<>();
        // A synchronized list, because the parallel forEach adds versions from several threads.
        // The order of versions in the result is not defined.
        AtomicReference<List<BlueprintVersion>> versionModels = new AtomicReference<>(Collections.synchronizedList(new ArrayList<>()));

        try (Stream<Path> files = Files.walk(controller.getWorkingDirectory(projectId, ""))) {
            // Every file whose directory is named modelId counts. The model file becomes the
            // model; every other file in that directory is read as a version.
            files
                    .filter(file -> file.getParent().getFileName().toString().equals(modelId)).parallel()
                    .forEach(file -> {
                        if (file.endsWith(controller.getFileName())) {
                            try {
                                byte[] rawFile = Files.readAllBytes(file);
                                String found = new String(rawFile, StandardCharsets.UTF_8);
                                foundModel.set(josf.util.ObjectMapper.getMapper().readValue(found, BlueprintModel.class));
                            } catch (Exception e) {
                                LOG.error("Error mapping blueprint model", e);
                            }
                        } else {
                            BlueprintVersion versionedFile = new BlueprintVersion();

                            // String.replace removes every ".json", not only the extension. The
                            // result is the version id that adaptBlueprint later turns back into
                            // "<id>.json".
                            String fileName = file.getFileName().toString().replace(".json", "");
                            versionedFile.setId(fileName);

                            try {
                                byte[] rawFile = Files.readAllBytes(file);
                                String found = new String(rawFile, StandardCharsets.UTF_8);
                                OmXml parsed = josf.util.ObjectMapper.getMapper().readValue(found, OmXml.class);
                                // Set required fields from the parsed blueprint
                                versionedFile.setName(parsed.name);
                                versionedFile.setTechnology(BlueprintUtils.getPropertyFromList(parsed.properties, "technology", ""));
                                versionedFile.setRevision(BlueprintUtils.getPropertyFromList(parsed.properties, "revision", ""));
                                versionedFile.setDate(BlueprintUtils.getPropertyFromList(parsed.properties, "date", ""));
                                versionedFile.setVersion(BlueprintUtils.getPropertyFromList(parsed.properties, "version", ""));
                                versionedFile.setBranch(BlueprintUtils.getPropertyFromList(parsed.properties, "branch", ""));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The version is added even when parsing failed, in which case only
                            // its id is set.
                            versionModels.get().add(versionedFile);
                        }

                    });
        } catch (IOException e) {
            LOG.error("Error walking page blueprint path.", e);
        }

        // When no model file matched, foundModel is still null here and this call throws. The HTTP
        // handlers turn that into their error statuses.
        foundModel.get().setVersions(versionModels.get());

        return foundModel.get();
    }

    /**
     * This method adapts a blueprint from the directory specified in the projectId parameter to page object models.
     *
     * @param projectId   of the current project
     * @param modelId     of the blueprint model to adapt
     * @param blueprintId of the blueprint to adapt
     * @return the page object model mapped from the blueprint matching the given identifier
     */
    public static Map<String, PageObjectModel> adaptBlueprint(String projectId, String modelId, String blueprintId) {

        try (Stream<Path> files = Files.walk(controller.getWorkingDirectory(projectId, ""))) {
            Optional<Path> firstMatch = files
                    .filter(file -> file.getParent().getFileName().toString().equals(modelId))
                    .filter(file -> file.getFileName().endsWith(blueprintId + ".json"))
                    .findFirst()
                    ;

            // This is caught just below, so a missing blueprint yields an empty map rather than an
            // exception, and the handler answers 200 with {}.
            if(!firstMatch.isPresent()){
                throw new IOException("Unable to find the requested blueprint");
            }

            OmNextAdapter adapter = OmNextAdapter.init();
            return adapter.from(firstMatch.get()).adapt().getPageObjects();

        } catch (IOException e) {
            LOG.error("Error walking page blueprint path.", e);
        }

        return Collections.emptyMap();
    }

    /**
     * Method which handles incoming requests to read all blueprint models from project directory
     *
     * @param routingContext of the specific http request, the data from the request can be extracted from this
     */
    public static void readAll(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // Get and set parameters needed to fetch the needed object.
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        // Get reference to the response object
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModels(projectId)));
    }


    /**
     * Method which returns the list of blueprint models in the specified directory
     *
     * @param projectId to specify which project the query belongs to
     * @return a list with all the blueprint models in that directory
     */
    public static List<BlueprintModel> readAllModels(String projectId) {
        List<BlueprintModel> models = Collections.synchronizedList(new ArrayList<>());
        try {
            Path basePath = controller.getWorkingDirectory(projectId, "");
            Path trashPath = basePath.resolve("trash");

            // The trash subtree is excluded, so trashed models never appear. The parallel forEach
            // is why the list is synchronized.
            Files.walk(basePath)
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(path -> !path.equals(basePath))
                    .filter(path -> path.endsWith(controller.getFileName())).parallel()
                    .forEach(path -> {
                        try {
                            models.add(getModelFromDirectory(path));
                        } catch (IOException e) {
                            // Ignore model if it can't be returned
                        }
                    });
        } catch (IOException e) {
            // Return the models found so far if the directory can't be walked
        }
        return models;
    }

    /**
     * This method writes the updated model to the directory in the projectId.
     *
     * @param projectId of the current project
     * @param model     the updated model to write
     * @throws IOException when another model with that title exists in the folder or writing fails
     */
    public static void update(String projectId, BlueprintModel model) throws IOException {
        // An empty or null title raises IllegalArgumentException, which is unchecked and not an
        // IOException.
        if (model.getTitle() != null && !model.getTitle().isEmpty()) {
            // forEach cannot throw checked exceptions, so the failure is carried out in this
            // reference. When several files fail, only the last one recorded is rethrown.
            AtomicReference<IOException> exception = new AtomicReference<>();

            Files.walk(controller.getWorkingDirectory(projectId, ""))
                    .filter(file -> file.endsWith(controller.getFileName()))
                    .filter(file -> file.getParent().getFileName().toString().equals(model.getId())).parallel()
                    .forEach(file -> {
                        try {
                            byte[] rawFile = Files.readAllBytes(file);
                            String found = new String(rawFile, StandardCharsets.UTF_8);

                            // Retrieve the stored model
                            BlueprintModel storedBlueprint = josf.util.ObjectMapper.getMapper().readValue(found, BlueprintModel.class);
                            // The sibling check runs only when the title changes, so saving a
                            // model under its own title never conflicts with itself.
                            if (!storedBlueprint.getTitle().equals(model.getTitle())) {
                                // The grandparent is the folder that holds the model directories.
                                // Depth 2 reaches folder/<id>/<model file>, so every sibling model
                                // in that folder is checked for the new title.
                                List<BlueprintModel> blueprintsAtSameDepth = getAllModelsInPath(file.getParent().getParent(), 2);
                                if (blueprintsAtSameDepth.stream().filter(blueprint -> blueprint.getTitle().equals(model.getTitle())).count() > 0) {
                                    // Thrown inside the lambda, caught just below, and rethrown
                                    // after the walk. The file is then left unwritten.
                                    throw new IOException("Page Object with that name already present in this folder");
                                }
                            }

                            // Update the file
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

        } else {
            // If the title is empty, thrown an exception
            throw new IllegalArgumentException("Title field cannot be empty");
        }
    }


    public static void getDirectoryStructure(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // Create default response object
        JsonObject response = new JsonObject();
        // Get parameters needed to fetch the directory structure
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        try {
            // Get list of blueprint model paths and place in response object
            List<String> listOfFiles = getAllModelPaths(controller.getWorkingDirectory(projectId, ""), 1000);
            response.put("listOfFiles", listOfFiles);
        } catch (IOException e) {
            statusCode = 400;
            response = new ErrorResponse("0", "Unable to read the gherkin directory ").getErrorResponse();
        }
        // Set status code and return object as JSON
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }


    /**
     * Collects every ".json" file below the model directory except the model file. Files that fail
     * to parse are left out, unlike in read.
     */
    private static List<BlueprintVersion> getBlueprintVersionsByPath(Path file, String modelId) {
        AtomicReference<List<BlueprintVersion>> versionModels = new AtomicReference<>(new ArrayList<>());

        try (Stream<Path> files = Files.walk(file)) {
            files
                    .filter(f -> (f.toString().endsWith(".json")) && (!f.getFileName().toString().equals("blueprint.json")))
                    .forEach(f -> {
                        BlueprintVersion versionedFile = new BlueprintVersion();

                        String fileName = f.getFileName().toString().replace(".json", "");
                        versionedFile.setId(fileName);

                        try {
                            byte[] rawFile = Files.readAllBytes(f);
                            String found = new String(rawFile, StandardCharsets.UTF_8);
                            OmXml parsed = josf.util.ObjectMapper.getMapper().readValue(found, OmXml.class);
                            // Set required fields from the parsed blueprint
                            versionedFile.setName(parsed.name);
                            versionedFile.setTechnology(BlueprintUtils.getPropertyFromList(parsed.properties, "technology", ""));
                            versionedFile.setRevision(BlueprintUtils.getPropertyFromList(parsed.properties, "revision", ""));
                            versionedFile.setDate(BlueprintUtils.getPropertyFromList(parsed.properties, "date", ""));
                            versionedFile.setVersion(BlueprintUtils.getPropertyFromList(parsed.properties, "version", ""));
                            versionedFile.setBranch(BlueprintUtils.getPropertyFromList(parsed.properties, "branch", ""));

                            versionModels.get().add(versionedFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    });
        } catch (IOException exc) {
            LOG.error("Failed to retrieve files from path", exc);
        }

        return versionModels.get();
    }


    private static BlueprintModel getModelFromDirectory(Path filePath) throws IOException {
        // Accepts either a model directory or the model file itself. The objectType is always
        // reset on load.
        if (!filePath.endsWith(controller.getFileName())) {
            filePath = filePath.resolve(controller.getFileName());
        }

        if (!Files.exists(filePath)) {
            // if file is not found, throw new IO Exception and stop execution
            throw new IOException(String.format("File not %s found", filePath.toString()));
        }

        BlueprintModel model = josf.util.ObjectMapper.getMapper()
                .readValue(Files.readAllBytes(filePath), BlueprintModel.class);

        List<BlueprintVersion> blueprintVersions = getBlueprintVersionsByPath(filePath.getParent(), model.getId());

        model.setVersions(blueprintVersions);
        model.setObjectType("BlueprintModel");

        return model;
    }

    private static List<String> getAllModelPaths(Path basePath, int maxDepth) throws IOException {
        Path trashPath = basePath.resolve("trash");
        List<String> listOfFiles = Collections.synchronizedList(new ArrayList<>());

        // Creating the base directory lets a new project list as empty instead of failing the
        // walk.
        if (!Files.exists(basePath)) {
            Files.createDirectories(basePath);
        }

        Files
                .walk(basePath, maxDepth)
                .filter(path -> !path.startsWith(trashPath))
                .filter(path -> !path.toString().endsWith(File.separator + "history"))
                .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                .filter(path -> !path.equals(basePath))
                .parallel()
                .forEach(path -> {
                    if (Files.isDirectory(path)) {
                        // If folder contains a blueprint model, skip adding the parent folder
                        if (!Files.exists(path.resolve(controller.getFileName()))) {
                            String filePath = path.toString().replace(basePath.toString(), "");
                            listOfFiles.add(filePath);
                        }
                    } else {
                        if (path.endsWith(controller.getFileName())) {
                            try {
                                BlueprintModel found = getModelFromDirectory(path);
                                String title = found.getTitle();
                                // Worked example with basePath "/p", file
                                // "/p/docs/abc/blueprint.json" and title "Login". Removing the
                                // base gives "/docs/abc/blueprint.json". Removing "/abc" gives
                                // "/docs/blueprint.json". The title swap gives "/docs/Login", and
                                // the result is "/docs/Login.abc.blueprint". String.replace
                                // removes every occurrence, not only the first.
                                String filePath = path
                                        .toString()
                                        .replace(basePath.toString(), "")
                                        .replace(File.separator + found.getId(), "")
                                        .replace(controller.getFileName(), title) + "." + found.getId() + ".blueprint";
                                listOfFiles.add(filePath);
                            } catch (IOException e) {
                                LOG.error("Error reading page object model from path: " + path, e);
                            }
                        }
                    }
                });
        return listOfFiles;
    }

    /**
     * Depth 2 reaches path/<id>/<model file>, so only models directly in this folder are returned.
     * Unreadable files are skipped.
     */
    private static List<BlueprintModel> getAllModelsInPath(Path path, int maxDepth) throws IOException {
        List<BlueprintModel> list = Collections.synchronizedList(new ArrayList<>());
        Files
                .walk(path, maxDepth)
                .filter(file -> file.endsWith(controller.getFileName()))
                .parallel()
                .forEach(file -> {
                    try {
                        list.add(josf.util.ObjectMapper
                                .getMapper()
                                .readValue(
                                        new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                                        BlueprintModel.class
                                )
                        );
                    } catch (IOException e) {
                        // Ignore file if an error is thrown
                    }
                });
        return list;
    }

    /**
     * This method handles the requests to create a new directory in the specified location.
     *
     * @param routingContext of the specific http request, the data from the request can be extracted from this
     */
    public static void createDirectory(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // JSON object from the body
        JsonObject request = routingContext.body().asJsonObject();
        // Create default response object
        JsonObject response = new JsonObject();
        // Get parameters needed to fetch the needed object
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        String name = request.getString("name");
        String directory = request.getString("directory");
        // A missing directory defaults to the project root; for example, "docs" and "new" give
        // "docs/new".
        directory = directory != null ? directory : "/";

        try {
            // Create path from directory and name
            Path path = controller.getWorkingDirectory(projectId, directory.concat("/").concat(name));
            // create directory
            Files.createDirectories(path);

            // Place values in response object
            response.put("directory", directory);
            response.put("name", name);
        } catch (IOException noNewDirs) {
            String errorMessage = String.format("Unable to resolve path: '%s/%s'", directory, name);
            statusCode = 400;
            response = new ErrorResponse("0", errorMessage, request, noNewDirs).getErrorResponse();
        }
        // Set status code and return object as JSON
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * This method handles the moving of a file or directory to another directory.
     *
     * @param routingContext of the specific http request, the data from the request can be extracted from this
     */
    public static void move(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // JSON object from the body
        JsonObject request = routingContext.body().asJsonObject();
        // Create default response object
        JsonObject response = new JsonObject();
        // Get parameters needed to fetch the needed object
        String originPath = request.getString("originPath");
        String targetPath = request.getString("targetPath");
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        // Get the target and origin paths
        Path target = controller.getWorkingDirectory(projectId, targetPath);
        Path origin = controller.getWorkingDirectory(projectId, originPath);

        try {
            // Check if there exists a file with the same title in the target directory
            String oldTitle = Paths.get(originPath).getFileName().toString();
            // A model with the same title or an entry with the same name directly in the target
            // aborts the move before anything changes. A missing target makes the walk throw,
            // giving 400.
            long countSameFiles = getAllModelsInPath(target, 2).stream().filter(blueprint -> blueprint.getTitle().equals(oldTitle)).count();
            long countSameDirectories = Files
                    .walk(target, 1)
                    .filter(dir -> !dir.equals(target))
                    .filter(dir -> dir.getFileName().toString().equals(oldTitle))
                    .count();
            // Throw an exception if the file or folder already exists in the directory (to prevent accidental overrides)
            if (countSameFiles + countSameDirectories != 0) {
                throw new IOException("An item or folder with that name already exists in that directory");
            }

            // Check if the origin is a directory and move it, else move the file
            if (Files.isDirectory(origin)) {
                Files.move(origin, target.resolve(origin.getFileName()));
            } else {
                // A file is found among its siblings by title, and its id directory is what gets
                // moved.
                Optional<BlueprintModel> first = getAllModelsInPath(origin.getParent(), 2).stream()
                        .filter(model -> model.getTitle().equals(oldTitle))
                        .findFirst();
                if (!first.isPresent()) {
                    throw new IOException("No such file available");
                }

                BlueprintModel model = first.get();
                Path blueprintPath = origin.getParent().resolve(model.getId());
                Files.move(blueprintPath, target.resolve(blueprintPath.getFileName()));
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", ioEx.getMessage(), request, ioEx).getErrorResponse();
        }
        // Set status code and return object as JSON
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * This method handles the updating of the name of a directory or file.
     *
     * @param routingContext of the specific http request, the data from the request can be extracted from this
     */
    public static void rename(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // JSON object from the body
        JsonObject request = routingContext.body().asJsonObject();
        // Create default response object
        JsonObject response = new JsonObject();
        // Get parameters needed to fetch the needed object
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        String oldPath = request.getString("oldPath");
        String newPath = request.getString("newPath");
        // Update the necessary file or folder
        try {
            // Directories are moved on disk. Files only get a new title in their model file, while
            // the id directory keeps its name, and update rechecks the title against siblings.
            if (Files.isDirectory(controller.getWorkingDirectory(projectId, oldPath))) {
                Files.move(controller.getWorkingDirectory(projectId, oldPath),
                        controller.getWorkingDirectory(projectId, newPath));
            } else {
                // Get the old and new title
                String oldTitle = Paths.get(oldPath).getFileName().toString();
                String newTitle = Paths.get(newPath).getFileName().toString();
                // get the model which matches the old title
                Optional<BlueprintModel> first = getAllModelsInPath(
                        controller.getWorkingDirectory(projectId, oldPath).getParent(), 2)
                        .stream().filter(blueprint -> blueprint.getTitle().equals(oldTitle)).findFirst();

                if (!first.isPresent()) {
                    throw new IOException("No such file available");
                }
                // Update the files title and update the file
                BlueprintModel newModel = first.get();
                newModel.setTitle(newTitle);
                update(projectId, newModel);
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to rename file or folder", request, ioEx).getErrorResponse();
        }
        // Set status code and return object as JSON
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * This method handles the duplication of a file (excluding the old unique identifier and history).
     *
     * @param routingContext of the specific http request, the data from the request can be extracted from this
     */
    public static void duplicate(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // Create default response object
        JsonObject response = new JsonObject();
        // Get parameters needed to fetch the needed object
        String toDuplicate = routingContext.request().getParam("path");
        String title = routingContext.request().getParam("title");
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        // Create new blueprint file from existing
        try {
            // Directories, and titles that match no model, leave the file system untouched and
            // still answer 200 with an empty object.
            if (!Files.isDirectory(controller.getWorkingDirectory(projectId, toDuplicate))) {
                // Get old and new title from file path.
                String oldTitle = Paths.get(toDuplicate).getFileName().toString();
                String newTitle = Paths.get(title).getFileName().toString();
                // Get the blueprint matching the old title
                Optional<BlueprintModel> first = getAllModelsInPath(
                        controller.getWorkingDirectory(projectId, toDuplicate).getParent(), 2)
                        .stream().filter(blueprint -> blueprint.getTitle().equals(oldTitle)).findFirst();
                if (first.isPresent()) {
                    // Set the new title and id from the original model
                    BlueprintModel duplicate = first.get();
                    duplicate.setTitle(newTitle);
                    // The copy gets a fresh timestamp id, and only its model file is written.
                    // Version files in the source directory are not copied.
                    duplicate.setId(hashids.encode(System.currentTimeMillis()));
                    // Get parentsPath by substracting length of the last element from the full path
                    String[] paths = toDuplicate.split("/");
                    int sizeOfLastPath = paths[paths.length - 1].length();
                    String parentsPath = toDuplicate.substring(0, toDuplicate.length() - sizeOfLastPath);
                    String newPath = parentsPath + duplicate.getId();
                    // Create the new path and create the path in the file system
                    Path blueprintPath = controller.getWorkingDirectory(projectId, newPath);
                    Files.createDirectories(blueprintPath);
                    Path blueprintFile = blueprintPath.resolve(controller.getFileName());
                    // Write the model to a new file
                    BufferedWriter writer = Files.newBufferedWriter(blueprintFile, StandardCharsets.UTF_8);
                    writer.write(Json.encodePrettily(duplicate));
                    writer.close();
                }
            }
        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to move to trash: " + toDuplicate, null, ioEx).getErrorResponse();
        }

        // Set status code and return object as JSON
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * This method handles the moving of a blueprint directory to the trash directory.
     *
     * @param routingContext of the specific http request, the data from the request can be extracted from this
     */
    public static void moveToTrash(RoutingContext routingContext) {
        // Get default status code
        int statusCode = 200;
        // Create default response object
        JsonObject response = new JsonObject();
        // Get parameters needed to fetch the needed object
        String id = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get(PROJECT_ID_HEADER);
        // Get original path
        Path toDeletePath = getPathById(projectId, id);
        // Set location of the trash folder
        Path root = controller.getWorkingDirectory(projectId, "");
        Path trashDirectory = root.resolve("trash");
        try {
            // Move the file or folder to the trash directory
            if (!Files.exists(trashDirectory)) {
                Files.createDirectories(trashDirectory);
            }
            // The timestamp suffix keeps repeated trashing of the same id from colliding. The
            // trash directory sits at the project root, which the listings exclude.
            Files.move(toDeletePath, trashDirectory.resolve(id + "-" + System.currentTimeMillis()));

        } catch (IOException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("", "Unable to move to trash: " + id, null, ioEx).getErrorResponse();
        }
        // Set status code and return object as JSON
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

}
