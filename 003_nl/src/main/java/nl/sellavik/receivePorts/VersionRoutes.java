/*
 * Reports the build's version and build date, read from the project.properties resource. The
 * resource is read again on every call, with nothing cached. A missing or unreadable resource
 * leaves the properties empty, so the values come back null instead of failing the request.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import josf.util.Logger;

/**
 * Answers the version of this build, as written by the build into the project.properties
 * resource.
 */
public class VersionRoutes {

    private static final Logger logger = Logger.getLogger(VersionRoutes.class.getName());

    /**
     * Never throws. A missing resource is logged as a warning and a failed read as an error, and
     * either way the properties are returned empty.
     */
    private static Properties readProjectProperties() {
        Properties properties = new Properties();
        try (InputStream stream = VersionRoutes.class.getClassLoader().getResourceAsStream("project.properties")) {
            if (stream != null) {
                properties.load(stream);
            } else {
                logger.warn("project.properties is not on the classpath");
            }
        } catch (IOException e) {
            logger.error("Unable to read project.properties", e);
        }
        return properties;
    }

    public static String getImplementedVersion() {
        // null when the resource or its version key is missing.
        return readProjectProperties().getProperty("version");
    }

    public static void getVersion(RoutingContext routingContext) {
        Properties properties = readProjectProperties();
        // A missing property is stored as a JSON null under its key.
        JsonObject version = new JsonObject()
                .put("version", properties.getProperty("version"))
                .put("buildDate", properties.getProperty("build.date"));
        Buffer response = Buffer.buffer(version.encode());
        // The content length is the byte length of the encoded buffer, so multi-byte characters
        // are counted correctly.
        routingContext.response()
                .setStatusCode(200)
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .end(response);
    }
}
