package josf.settings;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import josf.model.settings.WebDriversConfig;
import josf.util.Logger;
import josf.util.ObjectMapper;

import webApp.Starter;

/**
 * Manages the driver list settings of a project.
 * This class provides functionality to locate the driver list file and create a web drivers config object for josf.
 *
 */
public class DriverListSettings {

	// Logger instance for logging operations related to driver list
	static Logger log = Logger.getLogger("DriverListSettings");

	// The default driver list ships with the main code as a resource
	private static final String DEFAULT_DRIVER_LIST = "/default-driver-list.json";

	/**
	 * Retrieves the driver list file located in the project directory. If the file doesn't exist, it creates a default file
	 *
	 * @return File pointing to the driver list file
	 */
	public static File getDriverListFile(String projectId) {
		/*
		 * Finds or creates driver list file
		 *
		 * file should be located in the project directory at 'settings/driver-list.json'. If file not found there, old location folder is checked, finally the file is created.
		 *
		 */

		String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
		// The per-project file is preferred; the shared old location is only migrated when this
		// file is absent.
		Path driverListPath = Paths.get(projectLocation, "settings", "driver-list.json");
		// The old path is relative to the process working directory, so it only matches when
		// started from the project root.
		Path oldFile = Paths.get("./src/main/conf/driver-list.json");

		// Check if the driver list file exists
		if (Files.notExists(driverListPath)) {

			// If the file doesn't exist, attempt to move it from the old location
			if (Files.exists(oldFile)) {
				try {
					// Ensure the parent directory exists
					Files.createDirectories(driverListPath.getParent());
					// Moving means the first project opened takes over the old file; later
					// projects get the default list instead.
					Files.move(oldFile, driverListPath);
				} catch (IOException e) {
					log.error("Error during moving driver-list.json.", e);
				}
			} else {
				// If the old file doesn't exist either, create a new one
				try {
					// Ensure the parent directory exists
					Files.createDirectories(driverListPath.getParent());
					// createFile fails if the file appeared meanwhile, which is then only logged.
					Files.createFile(driverListPath);

					// Write the default driver list to the new file
					BufferedWriter writer = Files.newBufferedWriter(driverListPath, StandardCharsets.UTF_8);
					// Parsing then re-encoding validates the default JSON and normalises its
					// indentation.
					String defaultDriverList;
					try (InputStream defaults = DriverListSettings.class.getResourceAsStream(DEFAULT_DRIVER_LIST)) {
						defaultDriverList = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
					}
					writer.write(Json.encodePrettily(new JsonObject(defaultDriverList)));
					// The writer is not closed if write throws.
					writer.close();
				} catch (IOException e) {
					// Errors are logged and the path is still returned, so reading it may then
					// fail.
					log.error("Error during moving driver-list.json.", e);
				}
			}
		}

		// If the old file still exists and the project file is in place, attempt to delete it
		if (Files.exists(oldFile) && Files.exists(driverListPath)) {
			try {
				// Skipped when the move failed, so the old file is kept for a later attempt.
				Files.delete(oldFile);
			} catch (IOException e) {
				log.error("Error during deleting old driver-list.json.", e);
			}
		}

		// Return the File object for the new location
		return driverListPath.toFile();
	}

	/**
	 * Retrieves WebDriversConfig data from the project's driver list file.
	 *
	 * @param projectId the id of the project
	 *
	 * @return an instance of WebDriversConfig.
	 */
	public static WebDriversConfig getWebDriversConfig(String projectId) {
		File f = getDriverListFile(projectId);

		try {
			// Any read or parse failure falls through to an empty config instead of propagating.
			return ObjectMapper.getMapper().readValue(f, WebDriversConfig.class);
		} catch (IOException e) {
			log.error("Unable to read web driver config file", e);
		}

		// Return an empty WebDriversConfig object if an error occurred
		return new WebDriversConfig();
	}

}
