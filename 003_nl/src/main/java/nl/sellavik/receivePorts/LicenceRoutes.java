/*
 * Handles licence requests. getLicence returns the LicenceKeyModel initialised from the project
 * location. validateLicenceFile only checks uploaded files, and updateLicence checks them and
 * stores the first valid licence text in the project's settings through JosfSettingsRoutes. Both
 * upload handlers share validateAndProcessLicence, where a null project id means check only.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.Json;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import josf.test.TestPreferences;

import nl.sellavik.models.licence.LicenceKeyModel;

import webApp.Starter;

public class LicenceRoutes {

    public static void getLicence(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
        LicenceKeyModel licenceKey = LicenceKeyModel.init(projectLocation);
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8").
                end(Json.encodePrettily(licenceKey));
    }

    public static void validateLicenceFile(RoutingContext routingContext) {
        // Starts at 400 and becomes 200 only when an upload holds a valid licence; the response
        // has no body.
        int statusCode = 400;
        List<FileUpload> fileUploads = routingContext.fileUploads();
        Boolean isLicenseValid = validateAndProcessLicence(fileUploads, null);
        if (isLicenseValid) statusCode = 200;
        routingContext.response().setStatusCode(statusCode).end();
    }

    public static void updateLicence(RoutingContext routingContext) {
        String projectId = routingContext.request().headers().get("project-id");
        // 201 when a valid licence was found and saved, otherwise 417 with a plain-text message.
        int statusCode = 201;
        String errorMessage = "";
        List<FileUpload> fileUploads = routingContext.fileUploads();
        if (!validateAndProcessLicence(fileUploads, projectId)) {
            statusCode = 417;
            errorMessage = "License file invalid or expired. Please try again or contact us at support@vendor.example";
        }
        routingContext.response().setStatusCode(statusCode).end(errorMessage);
    }

    /**
     * Tries the uploads in order and returns true at the first valid licence; each invalid
     * upload's file is deleted before the next one is tried. With a project id, the text is saved
     * through getSettings and then update, so defaults are filled and the whole settings object is
     * rewritten. An empty list, or any IOException while reading, deleting or saving, gives false.
     */
    private static Boolean validateAndProcessLicence(List<FileUpload> fileUploads, String projectId) {
        try {
            for (FileUpload licenceFile : fileUploads) {
                String licence = readLicenceFile(licenceFile);
                LicenceKeyModel licenceKeyModel = LicenceKeyModel.parse(licence);
                if (licenceKeyModel.isValid()) {
                    if (projectId != null) {
                        String location = Starter.getWorkspace().getProject(projectId).getLocation();
                        TestPreferences settings = JosfSettingsRoutes.getSettings(location);
                        settings.setLicence(licence);
                        JosfSettingsRoutes.update(location, settings);
                    }
                    return true;
                } else {
                    Files.delete(Paths.get(licenceFile.uploadedFileName()));
                }
            }
        } catch (IOException exception) {
            return false;
        }
        return false;
    }

    private static String readLicenceFile(FileUpload licenceFile) throws IOException {
        Path uploadPath = Paths.get(licenceFile.uploadedFileName());
        byte[] bytes = Files.readAllBytes(uploadPath);
        // Decoded with the platform default charset.
        return new String(bytes);
    }
}
