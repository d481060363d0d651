/*
 * Holds process-wide settings in static state. init copies each ConfigurationItem value, taken
 * from the JSON config file or its default, into an in-memory map and sets the root log level; get
 * reads that map. Project selection goes through the workspace REST API via RestAssured:
 * projectSetup finds or registers a project for a path and records its name, and getProjectId
 * resolves and caches the matching project. projectSetup must run before the first getProjectId,
 * since the cached project is never re-resolved.
 */
package config;

import io.restassured.RestAssured;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import josf.storage.workspace.ProjectModel;
import josf.storage.workspace.WorkspaceModel;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class Configuration {
	public static String projectName;
	/**
	 * Empty until init runs, so get returns null for every key before that.
	 */
	private static Map<ConfigurationItem, String> configurationMap = new HashMap<>();
	private static ProjectModel selectedProject;
	private static Logger log = LogManager.getLogger(Configuration.class);

	private Configuration() { //to ensure no initialisations possible
	}

	public static String get(ConfigurationItem key) {
		return configurationMap.get(key);
	}

	/**
	 * Each getValue call reads the config file and first creates it as an empty object if it is
	 * absent. Level.toLevel falls back to DEBUG for a string it does not recognise, such as a
	 * misspelt level.
	 */
	public static void init() throws IOException {
		configurationMap.put(ConfigurationItem.JOSF_BASE_URI, ConfigurationItem.JOSF_BASE_URI.getValue());
		configurationMap.put(ConfigurationItem.JOSF_APP_URI, ConfigurationItem.JOSF_APP_URI.getValue());
		configurationMap.put(ConfigurationItem.SELENIUM_SERVER, ConfigurationItem.SELENIUM_SERVER.getValue());
		configurationMap.put(ConfigurationItem.LOG_LEVEL, ConfigurationItem.LOG_LEVEL.getValue());
		Configurator.setRootLevel(Level.toLevel(Configuration.get(ConfigurationItem.LOG_LEVEL)));
	}

	public static String getProjectId() {
		if (Configuration.selectedProject == null) {
			// The relative path resolves against whatever base URI RestAssured is configured with.
			WorkspaceModel workspaceModel = RestAssured.given().get("api/workspace").getBody().as(WorkspaceModel.class);
			// The name is matched exactly after trimming, so " demo " finds a project named demo.
			// No match throws NoSuchProjectError, an Error that catch (Exception) blocks do not
			// intercept.
			if (projectName != null) {
				Configuration.selectedProject = workspaceModel.getProjects().stream().filter(project -> project
						.getName().equals(projectName.trim()))
						.findFirst().orElseThrow(() -> new NoSuchProjectError(projectName));
			} else {
				// With no name set, the first project in the workspace list is used.
				if (workspaceModel.getProjects().size() > 0) {
					Configuration.selectedProject = workspaceModel.getProjects().get(0);
				} else {
					log.error("No project present in the current workspace");
					throw new NoSuchProjectError("No project present in the current workspace");
				}
			}
			log.info(String.format("Project selected: `%s` (%s)", selectedProject.getLocation(), selectedProject.getName()));
		}
		return Configuration.selectedProject.getId();
	}

	/**
	 * Looks up the project whose location equals the path, ignoring case. When none exists, it
	 * registers a new one whose id and name are the same random UUID, and the statusCode(200)
	 * check fails the call on any other response.
	 */
	public static void projectSetup(Path absoluteProjectPath) {
		WorkspaceModel workspaceModel = RestAssured.given().get("api/workspace").getBody().as(WorkspaceModel.class);
		ProjectModel projectModel;
		try {
			projectModel = workspaceModel.getProjects().stream().filter(project -> project.getLocation().equalsIgnoreCase(absoluteProjectPath.toString()))
					.findFirst().orElseThrow(IllegalArgumentException::new);
			projectName = projectModel.getName();

		} catch (IllegalArgumentException noSuchProjectExists) {
			// currently there is no workspace project found, so try to create one
			String id = UUID.randomUUID().toString();
			ProjectModel tempProject = new ProjectModel(id);
			tempProject.setName(id);
			tempProject.setLocation(absoluteProjectPath.toString());
			RestAssured.given().body(tempProject).post("api/workspace/project").then().statusCode(200);
			projectName = tempProject.getName();
		}

	}

}
