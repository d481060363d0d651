/*
 * HTTP handlers that manage certificate files in a per-project directory,
 * projectLocation/security/certificates, and their entries in a Java KeyStore. The project comes
 * from the "project-id" header, and an alias is a file name without its extension. add stores
 * uploaded files, while readAll and read list and inspect them. enable loads a file into the
 * keystore, disable removes only the keystore entry, and delete removes both. getController reads
 * the store path and password from project settings, translating placeholders through
 * ActionRoutes.translateBuffers, and falls back to the JVM's cacerts store when they cannot be
 * used. dryRun checks candidate settings by opening a store with them.
 */
package nl.sellavik.receivePorts.security;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Base64;
import java.util.Optional;
import java.util.stream.Stream;

import josf.security.certificate.CertificateController;
import josf.security.certificate.CertificateModel;
import josf.test.SecuritySettings;
import josf.test.TestContext;
import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.receivePorts.JosfSettingsRoutes;

import org.apache.commons.io.FilenameUtils;

import webApp.Starter;

public class CertificateRoutes {
    private static Logger log = Logger.getLogger(CertificateRoutes.class.getName());

    /**
     * Always answers 200; when the directory cannot be walked, the list is simply shorter or
     * empty.
     */
    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(CertificateRoutes.getAllAliases(projectId)));
    }

    /**
     * Files.walk recurses, so certificates in subdirectories are listed too. Aliases can repeat:
     * "root.pem" and "root.crt" both give "root".
     */
    public static List<String> getAllAliases(String projectId) {
        List<String> aliases = new ArrayList<>();

        try {
            Files.walk(getWorkingDirectory(projectId)).forEach((file) -> {
                if (Files.isRegularFile(file)) {
                    String alias, fileExtension = FilenameUtils.getExtension(file.toString());
                    // getExtension returns "" for a name without a dot, such as "README", and this
                    // branch keeps that name whole. For "root.pem" the extension is "pem" and
                    // ".pem" is removed, giving "root".
                    if (fileExtension.length() > 0) {
                        alias = file.getFileName().toString().replace("." + fileExtension, "");
                    }
                    else {
                        alias = file.getFileName().toString();
                    }
                    aliases.add(alias);
                }
            });
        } catch (IOException e) {
            // An IOException is only logged, and whatever aliases were gathered before it are
            // still returned.
            log.error(e);
        }

        return aliases;
    }

    /**
     * Fills a CertificateModel from the file and, when present, from the keystore entry. Any
     * exception, including an unknown alias from getCertificatePath, yields 404 with the exception
     * message in status.
     */
    public static void read(RoutingContext routingContext) {
        String alias = routingContext.request().getParam("alias");
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");

        CertificateModel model = new CertificateModel();

        try {
            model.setAlias(alias);
            Path file = getCertificatePath(alias, projectId);
            // The working-directory prefix is stripped, so ".../security/certificates/root.pem" is
            // stored as "/root.pem", with the leading separator kept.
            model.setPath(file.toString().replace (getWorkingDirectory(projectId).toString(), ""));
            String contentType = "unknown";
            try {
                String probedContentType = Files.probeContentType(file);
                // probeContentType may return null when it cannot tell the type, which is mapped
                // to "unknown".
                contentType = probedContentType != null ? probedContentType : "unknown";
            } catch (IOException e) {
                // Unable to determine the type. May be unknown
            }
            model.setContentType(contentType);

            String location = Starter.getWorkspace().getProject(projectId).getLocation();
            TestPreferences preferences = JosfSettingsRoutes.getSettings(location);
            TestContext ctx = TestContext.init(preferences);
            ctx.setProjectId(projectId);
            CertificateController certificateController = CertificateRoutes.getController(location, ctx);
            // "active" means the alias is in the keystore, not merely that the file exists.
            if (certificateController.certificateExists(alias)) {
                Certificate certificate = certificateController.readCertificate(alias);
                model.setType(certificate.getType());
                model.setPublicKey(certificate.getPublicKey().toString());
                model.setEncoded(Base64.getEncoder().encodeToString(certificate.getEncoded()));
                model.setActive(true);
            } else {
                model.setActive(false);
            }
        } catch (Exception certificationReadError) {
            model.setStatus(certificationReadError.getMessage());
            statusCode = 404;
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(model));
    }

    /**
     * Handles each uploaded file in turn, but the response keys are overwritten each time, so the
     * body shows only the last file's outcome. Once 422 is set, it stays. With no uploads, the
     * answer is 201 with only status "ok".
     */
    public static void add(RoutingContext routingContext) {
        int statusCode = 201;
        String projectId = routingContext.request().headers().get("project-id");
        JsonObject response = new JsonObject();
        response.put("status", "ok");
        for (FileUpload f : routingContext.fileUploads()) {
            try {
                String fileExtension = FilenameUtils.getExtension(f.fileName());
                if (CertificateController.VALID_CERTIFICATE_EXTENSIONS.contains(fileExtension)) {
                    // Only the plain file name is used, so the upload stays inside the certificate directory
                    Path moved = Files.move(
                            Paths.get(f.uploadedFileName()),
                            getWorkingDirectory(projectId).resolve(FilenameUtils.getName(f.fileName())));
                    // The alias is the base name, so "root.pem" becomes "root", matching how
                    // getCertificatePath later finds the file.
                    String alias = FilenameUtils.getBaseName(moved.toString());

                    response.put("message", "Certificate added");
                    response.put("alias", alias);
                } else {
                    response.put("status", "error");
                    response.put("message", "Unable to add this type of certificate. Allowed types are: " + CertificateController.VALID_CERTIFICATE_EXTENSIONS);
                    statusCode = 422;
                }
            } catch (IOException e) {
                // Every IOException from the move is reported as "already exists", and the
                // temporary upload is removed so it is not left behind.
                try {
                    Files.delete(Paths.get(f.uploadedFileName()));
                } catch (IOException e1) {
                    // Failure to remove the uploaded file is ignored
                }
                response.put("status", "error");
                response.put("message", "Certificate already exists");
                statusCode = 422;
            }
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Removes the keystore entry and then the file. Project lookup and getCertificatePath run
     * before the try, so an unknown alias raises IllegalArgumentException out of the handler.
     */
    public static void delete(RoutingContext routingContext) {
        int statusCode = 204;
        String alias = routingContext.request().getParam("alias");
        String projectId = routingContext.request().headers().get("project-id");
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        Path certificatePath = getCertificatePath(alias, projectId);
        try {
            TestPreferences preferences = JosfSettingsRoutes.getSettings(location);
            TestContext ctx = TestContext.init(preferences);
            ctx.setProjectId(projectId);
            CertificateController certificateController = getController(location, ctx);
            try {
                certificateController.deleteCertificate(alias);
            } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
                // Keystore errors while removing the entry are only logged, and the status stays
                // 204.
                log.error("Error reading/writing Java KeyStore.", e);
            } finally {
                // The file is deleted even when removing the keystore entry failed; a failure here
                // propagates to the outer catch and gives 417.
                Files.delete(certificatePath);
            }
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            log.error("Error reading/writing Java KeyStore.", e);
            statusCode = 417;
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end();
    }

    /**
     * Loads the file found for the alias into the keystore under that alias. Any failure, while
     * building the controller or while adding, gives 417.
     */
    public static void enable(RoutingContext routingContext) {
        int statusCode = 204;
        String alias = routingContext.request().getParam("alias");
        String projectId = routingContext.request().headers().get("project-id");
        Path certificatePath = getCertificatePath(alias, projectId);
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        try {
            TestPreferences preferences = JosfSettingsRoutes.getSettings(location);
            TestContext ctx = TestContext.init(preferences);
            ctx.setProjectId(projectId);
            CertificateController certificateController = getController(location, ctx);
            try {
                certificateController.addCertificate(certificatePath.toString(), alias);
            } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
                log.error("Error reading/writing Java KeyStore.", e);
                statusCode = 417;
            }
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            log.error("Error reading/writing Java KeyStore.", e);
            statusCode = 417;
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end();
    }

    /**
     * Removes only the keystore entry and leaves the file, so the certificate can be enabled again
     * later. No file lookup is made, so the alias need not match a file.
     */
    public static void disable(RoutingContext routingContext) {
        int statusCode = 204;
        String alias = routingContext.request().getParam("alias");
        String projectId = routingContext.request().headers().get("project-id");
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        try {
            TestPreferences preferences = JosfSettingsRoutes.getSettings(location);
            TestContext ctx = TestContext.init(preferences);
            ctx.setProjectId(projectId);
            CertificateController certificateController = getController(location, ctx);
            try {
                certificateController.deleteCertificate(alias);
            } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
                statusCode = 417;
                log.error("Error reading/writing Java KeyStore.", e);
            }
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            log.error("Error reading/writing Java KeyStore.", e);
            statusCode = 417;
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end();
    }

    /**
     * Creates the directory on first use. A creation failure is only logged and the path is still
     * returned, so a later Files.walk on it fails instead.
     */
    private static Path getWorkingDirectory(String projectId) {
        String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
        Path path = Paths.get(
                projectLocation,
                "security",
                "certificates"
        );

        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
        } catch (IOException e) {
            log.error("Unable to create certificateDirectory at " + path.toString(), e);
        }
        return path;
    }

    /**
     * Returns the first regular file whose name without its extension equals the alias. When
     * "root.pem" and "root.crt" both exist, either may be returned, because walk order is not
     * fixed. Try-with-resources closes the walk stream.
     */
    public static Path getCertificatePath(String alias, String projectId) throws IllegalArgumentException {
        try (Stream<Path> paths = Files.walk(getWorkingDirectory(projectId))) {
            Optional<Path> optionalCertificate = paths.filter(file -> {
                String fileExtension = FilenameUtils.getExtension(file.toString());
                return Files.isRegularFile(file) && file.getFileName().toString().replace("." + fileExtension, "").equals(alias);
            }).findFirst();

            if (optionalCertificate.isPresent()) {
                return optionalCertificate.get();
            } else {
                throw new IOException(alias + " not found");
            }
        } catch (IOException e) {
            // "not found" and walk failures both reach callers as IllegalArgumentException with
            // the message "<alias> not found" or the I/O message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Opens the keystore named in the project settings. Errors from CertificateController.init
     * itself are not caught and reach the caller.
     */
    public static CertificateController getController(String location, TestContext ctx) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        String storePath, storePassword;
        try {
            TestPreferences preferences = JosfSettingsRoutes.getSettings(location);
            storePath = preferences.securitySettings.certificateSettings.storePath;
            storePassword = preferences.securitySettings.certificateSettings.storePassword;

            // Placeholders in both values are resolved against ctx, which is why callers must
            // build a TestContext with the project id first.
            storePath = ActionRoutes.translateBuffers(preferences.securitySettings.certificateSettings.storePath, ctx);
            storePassword = ActionRoutes.translateBuffers(preferences.securitySettings.certificateSettings.storePassword, ctx);

            if (!Files.exists(Paths.get(storePath))) {
                // Thrown inside the try, so a missing store file falls into the same fallback as
                // failing to read settings.
                throw new FileNotFoundException("The storepath on `" + storePath + "` was not found");
            }
        } catch (IOException e) {
            log.warn("There was an error collecting the preferences for setting the certificate store paths. Fallback to defaults", e);
            // The fallback is the JVM's own trust store under java.home/lib/security/cacerts, with
            // that JDK's default password.
            storePath = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
            storePassword = "changeit";
        }

        log.info("Using storePath: " + storePath);
        return CertificateController.init(storePath, storePassword);
    }

    /**
     * Endpoint for a dry run of changed certificate settings
     */
    public static void dryRun(RoutingContext routingContext) {
        // Answers 204 on success, with "{}" as the encoded empty response; failures give 417 with
        // the exception message. Exception types not listed in the catch are not handled here.
        int statusCode = 204;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        log.info("Performing dry-run certificate settings change");

        try {
            SecuritySettings settings = ObjectMapper.getMapper().readValue(request.toString(), SecuritySettings.class);
            String projectId = routingContext.request().headers().get("project-id");
            String location = Starter.getWorkspace().getProject(projectId).getLocation();
            TestPreferences preferences = JosfSettingsRoutes.getSettings(location);

            // The candidate settings replace the loaded ones before TestContext.init, so
            // placeholder translation uses the context built from the settings under test.
            preferences.securitySettings = settings;
            TestContext ctx = TestContext.init(preferences);
            ctx.setProjectId(projectId);

            String storePath = ActionRoutes.translateBuffers(settings.certificateSettings.storePath, ctx);
            String storePassword = ActionRoutes.translateBuffers(settings.certificateSettings.storePassword, ctx);

            // Opening the store is the whole test: the controller is discarded, and this handler
            // writes nothing back to the settings.
            CertificateController.init(storePath, storePassword);
            log.info("Successful dry-run");
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | UnsupportedOperationException | IllegalArgumentException | IOException e) {
            log.error("Failed dry-run");
            log.error(e);
            response.put("message", e.getMessage());
            statusCode = 417;
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }
}
