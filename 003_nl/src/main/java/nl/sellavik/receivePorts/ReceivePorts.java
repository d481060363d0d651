/*
 * Vert.x route handlers that install uploaded web driver binaries and read or write a per-project
 * JSON driver list. updateDriver checks one multipart upload against the "type" parameter, moves
 * it into the relative "web-drivers" directory and marks it executable. driverList loads the
 * project's list file and adds a runtime "presentManualDrivers" array by probing that directory.
 * updateDriverList removes that array again before writing the body back. The allowedTypes map is
 * shared: its values are both the upload base names to expect and the file names to probe.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import josf.settings.DriverListSettings;
import josf.util.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.apache.groovy.util.Maps;

public class ReceivePorts {

    private static Logger log = Logger.getLogger("WebDriver routes");

    /**
     * Maps a browser type to its driver's base file name; a null lookup means the type is
     * rejected.
     */
    private static Map<String, String> allowedTypes = Maps.of(
            "chrome", "chromedriver",
            "firefox", "geckodriver",
            "edge", "msedgedriver",
            "internet explorer", "IEDriverServer",
            "safari", "safaridriver"
    );

    public static void updateDriver(RoutingContext routingContext) {
        int statusCode = 200;
        List<FileUpload> fileUploads = routingContext.fileUploads();
        HttpServerRequest request = routingContext.request();
        MultiMap params = request.params();
        // Needs a "type" parameter, and only its first value is used.
        String type = params.getAll("type").get(0);

        // check the number of files
        if (fileUploads.size() > 1) {
            statusCode = 417; // Expectation Failed
        }
        // Checks set the status instead of returning, so zero files, several files and an unknown
        // type all reach the single early exit below with 417.
        if (fileUploads.isEmpty()) {
            statusCode = 417;
        }

        // check the allowed types
        if (allowedTypes.get(type) == null) {
            statusCode = 417;
        }

        // no file or an unknown type leaves nothing to check further
        if (statusCode != 200) {
            routingContext.response().setStatusCode(statusCode).end();
            return;
        }

        // check if the downloadable file is of the same type as the given driver type.
        FileUpload file = fileUploads.get(0);
        String actualName = file.fileName();
        // Cuts the name at the first dot, so "chromedriver.exe" and "chromedriver.tar.gz" both
        // become "chromedriver". A name with no dot is compared whole, and the comparison is
        // case-sensitive.
        int indexOfExtensionSeparator = actualName.indexOf(".");
        if (indexOfExtensionSeparator >= 0) {
            actualName = actualName.substring(0, indexOfExtensionSeparator);
        }
        if (! allowedTypes.get(type).equals(actualName)) {
            statusCode = 417;
        }

        if (statusCode == 200) {
            // move the file to the driver directory.
            Path source = Paths.get(file.uploadedFileName());
            try {
                // the directory probably exist, or it will be created.
                File targetDir = new File("web-drivers");
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }

                // we move the driver to the right location.
                File targetFile = new File(targetDir, file.fileName());
                // Refuses an upload name whose parent does not resolve to the driver directory
                // itself. The exception is caught below and becomes 417.
                if (!targetDir.getCanonicalFile().equals(targetFile.getParentFile().getCanonicalFile())) {
                    throw new IOException("Driver file name must point into the driver directory");
                }
                // REPLACE_EXISTING lets a new upload overwrite an earlier driver of the same name.
                Files.move(source, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                // And make the driver executable.
                if (! targetFile.setExecutable(true)) {
                    // The moved file stays in place even though the request reports failure.
                    statusCode = 417; // Expectation Failed
                    log.error("Unable to set the driver to an executable file.");
                }

                // cleanup
                Files.deleteIfExists(source);
            } catch (IOException e) {
                log.error("Unable to move the driver executable", e);
                statusCode = 417;
            }
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .end();
    }

    public static void driverList(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject driverList = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");
        // The project-id header selects which list file is read.
        File driverListFile = DriverListSettings.getDriverListFile(projectId);
        String driverListPath = driverListFile.getPath();

        try {
            // read the config
            driverList = new JsonObject(new String(Files.readAllBytes(Paths.get(driverListPath))));

            Path driverDirectory = Paths.get("web-drivers");
            String extension;
            // On Windows the probe adds ".exe", so chrome is looked for as
            // web-drivers/chromedriver.exe.
            if (SystemUtils.IS_OS_WINDOWS) {
                extension = ".exe";
            } else {
                extension = "";
            }

            // Collect the manual web drivers present in the driver directory.
            JsonArray presentManualDrivers = new JsonArray();

            // Adds the type keys, such as "internet explorer", not the driver file names.
            allowedTypes.forEach((type, name) -> {
                if (Files.exists(driverDirectory.resolve(name + extension))) {
                    presentManualDrivers.add(type);
                }
            });

            driverList.put("presentManualDrivers", presentManualDrivers);
        } catch (IOException e) {
            // There is probably no file present.
            statusCode = 404;
        }
        // On a read failure the body is the empty JSON object with status 404.
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type","application/json; charset=utf-8")
                .end(Json.encodePrettily(driverList));
    }

    public static void updateDriverList(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        File driverListFile = DriverListSettings.getDriverListFile(projectId);
        // The body must be JSON; its fields are written as given, apart from the runtime array.
        JsonObject model = routingContext.body().asJsonObject();
        try {
            // Remove 'presentManualDrivers', this is only runtime help.
            model.remove("presentManualDrivers");
             
            // The default open options create the file or truncate an existing one, so the list is
            // fully replaced. Any IOException while writing gives 422.
            BufferedWriter writer = Files.newBufferedWriter(driverListFile.toPath(), StandardCharsets.UTF_8);
            writer.write(Json.encodePrettily(model));
            writer.close();
        } catch (IOException e) {
            statusCode = 422;
        }
        routingContext.response().setStatusCode(statusCode).end();
    }
}
