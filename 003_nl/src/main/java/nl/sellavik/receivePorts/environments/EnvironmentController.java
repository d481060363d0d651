package nl.sellavik.receivePorts.environments;

import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;

import io.vertx.core.json.Json;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import josf.model.environments.EnvironmentVariable;
import josf.model.environments.EnvironmentVariableModel;
import josf.model.environments.EnvironmentsModel;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import lombok.Getter;
import lombok.Setter;

import org.hashids.Hashids;

/**
 * Controller class for managing environment configurations and variables.
 * This class provides methods to handle file operations related to environment settings stored in JSON files.
 */
public class EnvironmentController {

    // Logger for this class
    Logger logger = Logger.getLogger("EnvironmentRoutesBase");

    // The filename to store environment configurations
    @Getter
    @Setter
    protected String filename;

    // Hashids instance for generating unique IDs
    @Getter
    @Setter
    protected Hashids hashids;


    /**
     * This method reads and parses the environments file for the specified project.
     * It uses Jackson's ObjectMapper to convert the JSON file into an EnvironmentsModel object.
     *
     * @param projectId The unique identifier of the project.
     * @return EnvironmentsModel representing the environments configuration of the project.
     * @throws IOException If an I/O error occurs reading from the file.
     */
    public EnvironmentsModel getEnvironments(String projectId) throws IOException {
        // Reads the file named by this.filename, so the filename must be set before any call.
        // EnvironmentModelRoutes sets it in its static block.
        return ObjectMapper.getMapper().readValue(
                Files.readAllBytes(
                        this.getFilePath(projectId, this.filename))
                , EnvironmentsModel.class);
    }

    /**
     * Constructs the file path for an environment file.
     *
     * @param projectId The unique identifier of the project.
     * @param filename  The name of the environment file.
     * @return Path object representing the full file path.
     */
    public Path getFilePath(String projectId, String filename)
    {
        return this.getWorkingDirectory(projectId).resolve(filename);
    }

    /**
     * Retrieves the working directory for environment files of a project.
     *
     * @param projectId The unique identifier of the project.
     * @return Path object representing the working directory path.
     */
    public static Path getWorkingDirectory(String projectId)
    {
        String environmentDirectory = "environments/";
        String projectLocation = webApp.Starter.getWorkspace().getProject(projectId).getLocation();
        Path testCasePath = Paths.get(projectLocation, environmentDirectory);
        return testCasePath;
    }

    // Fetches all environment variables for a given project.
    public EnvironmentVariableModel getAllEnvironmentVariables(String projectId) throws StreamReadException, DatabindException, IOException {
        // Parses the file into EnvironmentVariableModel, so this fits only a controller whose
        // filename names a variables file.
        return ObjectMapper.getMapper().readValue(
                Files.readAllBytes(
                        this.getFilePath(projectId, this.filename))
                , EnvironmentVariableModel.class);
    }

    // Retrieves a specific environment variable based on its ID within an environment.
    public EnvironmentVariable getEnvironmentVariable(String projectId, String environmentId, String variableId) throws StreamReadException, DatabindException, IOException, NotFoundException {
        EnvironmentVariableModel model = this.getAllEnvironmentVariables(projectId);

        // Find the environment variable with the matching variableId and environmentId
        Optional<EnvironmentVariable> optionalEnvironmentVariable = model.getEnvironmentVariables().stream().filter(envvar -> {
            // Both IDs are compared ignoring case. If duplicates exist, the first match wins.
            return envvar.getVariableId().equalsIgnoreCase(variableId) && envvar.getEnvironmentId().equalsIgnoreCase(environmentId);
        }).findFirst();

        // If the environment variable is not found, throw an exception
        if(!optionalEnvironmentVariable.isPresent()){
            // A missing variable surfaces as the checked javassist NotFoundException, which
            // callers must handle.
            throw new NotFoundException("Variable not found by ID: " + variableId);
        }

        // Return the found environment variable
        return optionalEnvironmentVariable.get();
    }

    // Creates an environment storage file if it does not already exist.
    public void createStorageIfNotExists(String projectId, String filename, Object emptyStorageObject) {
        java.nio.file.Path filePath = this.getFilePath(projectId, filename);

        // Check if the file does not exist
        if (!filePath.toFile().exists()) {
            try {
                // Create the directory if it does not exist
                Files.createDirectories(this.getWorkingDirectory(projectId));

                // Create the file and write the empty storage object
                Files.createFile(filePath);
                BufferedWriter writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(emptyStorageObject));
                writer.close();
            } catch (IOException e) {
                logger.error("Error writing to environments file path " + filePath, e);
            }
        }
    }

    // Activates environment variables for a given project and environment in the test context.
    public void activateVariables(String projectId, String environmentId, String ctxId) {
        // Any failure is rethrown as a RuntimeException carrying both IDs. This includes an
        // unknown projectId, or a null environmentId when variables exist.
        try {
            // Retrieve all environment variables and filter by environment ID
            List<EnvironmentVariable> environmentVariables = this.getAllEnvironmentVariables(projectId).getEnvironmentVariables().stream()
                    .filter(var -> environmentId.equals(var.getEnvironmentId()))
                    .collect(Collectors.toList());


            // If ctxId is not in contextMap, context is null, so the first addBuffer throws and
            // the outer catch rethrows it.
            TestContext context = webApp.Starter.contextMap.get(ctxId);

            // For each environment variable, retrieve its name and add it to the test context buffers
            environmentVariables.forEach(envVar -> {
                try {
                    String variableName = VariableModelRoutes.getVariableById(projectId, envVar.getVariableId()).getName();
                    // Buffers are keyed by the variable's name, looked up by its ID. A variable
                    // whose lookup throws IOException is skipped and the rest still load.
                    context.addBuffer(variableName, envVar.getValue());
                } catch (IOException e1) {
                    String variableName = "unknown";
                    e1.printStackTrace();
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to activate environment variables for projectId: " + projectId + ", environmentId: " + environmentId, e);
        }
    }

    // Updates the order of environments in the storage file.
    public void updateEnvironmentsOrder(String projectId, String filename, EnvironmentsModel newModel) {
        java.nio.file.Path filePath = this.getFilePath(projectId, filename);

        // Check if the file exists
        if (filePath.toFile().exists()) {
            BufferedWriter writer = null;

            try {
                writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(newModel));
                writer.close();
            } catch (IOException e) {
                logger.error("Error writing to environments file path " + filePath, e);
            }
        }
    }
}
