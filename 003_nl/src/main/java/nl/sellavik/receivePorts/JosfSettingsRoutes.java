/*
 * Serves and stores a project's preferences as pretty-printed JSON in settings/settings.json under
 * the project's location. Each handler finds that location from the project-id request header
 * through the workspace. getSettings is the reading path: when the file is absent it creates or
 * moves one into place, fills missing sections with defaults and writes the result back. update
 * replaces the file with whatever object it is given, and updateActiveEnvironment rewrites only
 * the active environment id. Handlers answer 200 with JSON data, or 500 with an ErrorResponse body
 * when an IOException (or, in update, a DecodeException) is caught.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import josf.model.environments.Environment;
import josf.test.CertificateSettings;
import josf.test.ProjectType;
import josf.test.ProxySettings;
import josf.test.SecuritySettings;
import josf.test.TestCaseSettings;
import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;

import webApp.Starter;

public class JosfSettingsRoutes
{
    /**
     * Used only to report that config.json has overridden the project's downloadDrivers value.
     */
    private static Logger logger = Logger.getLogger("Preferences");

    /**
     * Returns the preferences with defaults filled in, which can mean getSettings rewrites the
     * file first. Only an IOException from getSettings becomes the 500 error body; a failing
     * project lookup happens before the try.
     */
    public static void read(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject preferences = null;
        String projectId = routingContext.request().headers().get("project-id") ;
        String location = Starter.getWorkspace().getProject(projectId).getLocation() ;
        try {
            // The TestPreferences is encoded and parsed back into a JsonObject, so both branches
            // end in the same Json.encodePrettily call.
            preferences = new JsonObject(Json.encodePrettily(getSettings(location)));
        } catch (IOException readError) {
            statusCode = 500;
            preferences = new ErrorResponse("", readError.getMessage()).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(preferences));
    }

    /**
     * Replaces the whole settings file with the request body and echoes that body back. Nothing is
     * merged with the stored file, so sections the body leaves out are gone until a later
     * getSettings restores their defaults.
     */
    public static void update(RoutingContext routingContext) {
        String projectId = routingContext.request().headers().get("project-id") ;
	    JsonObject request = null ;
	    JsonObject response = new JsonObject() ;
	    int statusCode = 200 ;
	    try {
	        request = routingContext.body().asJsonObject() ;
	        // A null body object is turned into a DecodeException so it reaches the same 500
	        // branch as malformed JSON.
	        if (request == null) {
	            throw new DecodeException("Request body is empty");
	        }
	        String location = Starter.getWorkspace().getProject(projectId).getLocation() ;
            update(location, request);
		    response = request ;
        } catch (IOException | DecodeException mapperError) {
			statusCode = 500;
			response = new ErrorResponse("", mapperError.getMessage()).getErrorResponse();
		}
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
	}

	/**
	 * Writes any encodable object as pretty JSON, truncating earlier content. When the file is
	 * absent, a default file is created first, which also creates the settings directory; raw then
	 * overwrites it.
	 */
	public static void update(String location, Object raw) throws IOException{
		Path josfSettingsPath = Paths.get(location, "settings", "settings.json");
		if (!Files.exists(josfSettingsPath)) {
			createNewPreferencesFile(location);
		}
        BufferedWriter writer = Files.newBufferedWriter(josfSettingsPath, StandardCharsets.UTF_8);
        writer.write(Json.encodePrettily(raw));
        writer.close();
    }

    /**
     * When the file is missing, a settings.json in the process working directory is moved into the
     * project, or else a default file is written, and the method calls itself to read the result.
     * Each null section or field then gets a default and sets setDefaults, so the file is
     * rewritten once at the end.
     */
    public static TestPreferences getSettings(String location) throws IOException {
        Path josfSettingsPath = Paths.get(location, "settings", "settings.json");
        boolean setDefaults = false ;
        if (Files.notExists(josfSettingsPath)) {
        	Path oldSettings = Paths.get("./settings.json") ;
        	if (Files.exists(oldSettings)) {
        		Files.createDirectories(josfSettingsPath.getParent());
        		Files.move(oldSettings, josfSettingsPath) ;
        		return getSettings(location) ;
        	} else {
		        createNewPreferencesFile(location);
		        return getSettings(location);
        	}
        }
        String rawPreferences = new String(Files.readAllBytes(josfSettingsPath), StandardCharsets.UTF_8);
        TestPreferences preferences = ObjectMapper.getMapper().readValue(rawPreferences, TestPreferences.class);
        if (preferences.securitySettings == null) {
	        preferences.securitySettings = new SecuritySettings();
	        setDefaults = true ;
        }
        if (preferences.getProjectType() == null) {
            preferences.setProjectType(ProjectType.WEB_AUTOMATION);
	        setDefaults = true ;
        }
        // Reads through securitySettings, so this check depends on the default set above it.
        if (preferences.securitySettings.proxySettings == null) {
	        preferences.securitySettings.proxySettings = new ProxySettings() ;
			setDefaults = true ;
        }
        if (preferences.securitySettings.certificateSettings == null) {
			preferences.securitySettings.certificateSettings = new CertificateSettings() ;
			setDefaults = true ;
        }
        // A file without the web preferences section gets a default section here.
        if (preferences.webAUTPreferences == null) {
			preferences.webAUTPreferences = new TestCaseSettings();
			setDefaults = true ;
        }
        // A missing browser becomes Chrome. This check and the next read through
        // webAUTPreferences, which the step above makes non-null.
        if (preferences.webAUTPreferences.browser == null) {
			preferences.webAUTPreferences.browser = "Chrome";
			setDefaults = true ;
        }
        // config.json's downloadDrivers (default true) acts as an upper limit. A null project
        // value takes the config value. A project true with config false is forced to false,
        // logged and saved. A project false stays false even when config is true.
        if (preferences.webAUTPreferences.downloadDrivers == null) {
        	preferences.webAUTPreferences.downloadDrivers =  Starter.getConfig().getBoolean("downloadDrivers", true);
			setDefaults = true ;
        } else if (preferences.webAUTPreferences.downloadDrivers && !Starter.getConfig().getBoolean("downloadDrivers", true) ) {
        	preferences.webAUTPreferences.downloadDrivers = Starter.getConfig().getBoolean("downloadDrivers", true) ;
        	setDefaults = true ;
        	logger.info("The downloadDrivers in config.json overrides the project-level downloadDrivers setting") ;
        } 
        //Save any modifications
        if (setDefaults) {
			BufferedWriter writer = Files.newBufferedWriter(josfSettingsPath, StandardCharsets.UTF_8);
			writer.write(Json.encodePrettily(preferences));
			writer.close();
        }
        return preferences;
    }

    /**
     * Writes empty web and security sections and the WEB_AUTOMATION type, leaving proxy and
     * certificate settings null for getSettings to fill on its next read. Files.createFile fails
     * if the file already exists, so callers check for absence first.
     */
    private static void createNewPreferencesFile(String projectLocation) throws IOException
    {
        Path josfSettingsPath = Paths.get(projectLocation, "settings", "settings.json");
        TestPreferences preferences = new TestPreferences();
        preferences.webAUTPreferences = new TestCaseSettings();
		preferences.securitySettings = new SecuritySettings() ;
        preferences.setProjectType(ProjectType.WEB_AUTOMATION);
        Files.createDirectories(josfSettingsPath.getParent());
        Files.createFile(josfSettingsPath);
        BufferedWriter writer = Files.newBufferedWriter(josfSettingsPath, StandardCharsets.UTF_8);
        writer.write(Json.encodePrettily(preferences));
        writer.close();
    }
    
    /**
     * A non-empty body is read as an Environment and only its id is kept; a missing or empty body
     * clears activeEnvironmentId. Unlike getSettings, no defaults are filled here.
     */
    public static void updateActiveEnvironment(RoutingContext routingContext) {
        String projectId = routingContext.request().headers().get("project-id") ;
        String location = Starter.getWorkspace().getProject(projectId).getLocation() ;
        Path josfSettingsPath = Paths.get(location, "settings", "settings.json");
		JsonObject request = null ;
		if (routingContext.body() != null){
    		String bodyStr = routingContext.body().asString() ;
    		if (bodyStr != null && !bodyStr.isEmpty())
				request = routingContext.body().asJsonObject() ;
		}
        int statusCode = 200;
        JsonObject response ;
        try {
            if (!Files.exists(josfSettingsPath)) {
                createNewPreferencesFile(location);
            }
            TestPreferences preferences = ObjectMapper.getMapper().readValue(new String(Files.readAllBytes(josfSettingsPath)), TestPreferences.class);
    		if (request != null) {
			    Environment updatableEnvironment = ObjectMapper.getMapper().readValue(request.toString(), Environment.class);
			    preferences.activeEnvironmentId = updatableEnvironment.getId() ;
		    } else {
			    preferences.activeEnvironmentId = null ;
		    }
		    BufferedWriter writer = Files.newBufferedWriter(josfSettingsPath, StandardCharsets.UTF_8);
            writer.write(Json.encodePrettily(preferences));
            writer.close();
			// Reading the file back makes the response show exactly what was stored.
			String rawPreferences = new String(Files.readAllBytes(josfSettingsPath), StandardCharsets.UTF_8);
			response = new JsonObject(rawPreferences);
        } catch (IOException mapperError) {
            statusCode = 500 ;
            response = new ErrorResponse("", mapperError.getMessage()).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }
}
