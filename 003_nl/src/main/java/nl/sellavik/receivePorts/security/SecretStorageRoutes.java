/*
 * Keeps each project's secrets in a password-protected PKCS12 keystore and serves them over HTTP
 * routes, alongside a JSON list of secret names that the routes keep in step with the keystore.
 * The password for a project lives only in the in-memory VAULT map after a create or unlock, and
 * every read or write reopens the keystore file with that cached password, changes it and writes
 * it back whole. Per-environment secrets are stored under aliases of the form name_environmentId,
 * and only the name part goes into the JSON list. Integration keys use the alias exactly as given
 * and are not added to that list. Unlocking is rate-limited per project by
 * ForcePasswordPrevention, and a successful unlock prunes aliases whose environment no longer
 * exists.
 */
package nl.sellavik.receivePorts.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import josf.model.environments.Environment;
import josf.util.Logger;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.environments.EnvironmentController;

import webApp.Starter;

/**
 * Storage format: PKCS12
 *
 */
public class SecretStorageRoutes {
    /**
     * Keystore file name inside the project's security folder; getStorageFile resolves it per
     * project.
     */
    public static final String STORAGE_FILE = "__STORAGE.jks";
    /**
     * JSON array of secret names, kept in the project's environments folder rather than next to
     * the keystore.
     */
    public static final String KEYS_FILE = "secrets.json";
    private static final String KEYSTORE_TYPE = "pkcs12";
    private static final String ALGORITHM = "AES"; //algorithm for keys
    /**
     * Project id to keystore password; a project counts as unlocked exactly when it has an entry
     * here, and every keystore operation reads its password from this map.
     */
    private static final Map<String, char[]> VAULT = new HashMap<>();
    private static Logger log = Logger.getLogger("Secret storage");
    /**
     * Tracks failed unlock attempts and lockout times per project for unlockProject.
     */
    private static final ForcePasswordPrevention PREVENTION = new ForcePasswordPrevention();
    /**
     * Shared controller used to list a project's environments when re-encrypting or pruning
     * secrets.
     */
    private static EnvironmentController controller = new EnvironmentController();

    static {
        // Set once at class load so every later getEnvironments call reads the same environments
        // file.
        controller.setFilename("environments.json");
    }

    /**
     * Creates an empty keystore and an empty name list for the project in the project-id header,
     * using the Base64 password in the body; answers 409 if the keystore already exists, 400 for
     * an undecodable password or a write failure, and 201 on success.
     */
    public static void createStorage(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().headers().get("project-id");
        File storageFile = getStorageFile(projectId);

        if (storageFile.exists()) {
            String errorMessage = "The storage file could not be created because it already exists.";
            log.error(errorMessage);
            statusCode = 409;
            response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
        } else {
            char[] key = decodeKey(routingContext.body().asString());
            // decodeKey returns an empty array for input that is not valid Base64, so an empty
            // result is treated as an invalid password.
            if (key.length > 0) {
                try {
                    KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
                    // Loading from a null stream gives an empty keystore that is then written with
                    // the password as its integrity password.
                    ks.load(null, key);
                    // A project without environments has no folder for the keys file yet.
                    getKeysFile(projectId).getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                        ks.store(fos, key);
                        // createNewFile is false when the names file already exists, so an
                        // existing list is left as it is and only a new file gets the empty array.
                        if (getKeysFile(projectId).createNewFile()) {
                            try (BufferedWriter writer = Files.newBufferedWriter(getKeysFile(projectId).toPath(), StandardCharsets.UTF_8)) { //Now convert the whole object to a JSON string and write it to the file
                                writer.write(new JsonArray().toString());
                            }
                        }
                        statusCode = 201;
                        // Caching the password here leaves the project unlocked right after
                        // creation, so no separate unlock call is needed.
                        VAULT.put(projectId,key);
                    }
                } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException notCreatedException) {
                    String errorMessage = "Unable to create a storage file.";
                    log.error(errorMessage, notCreatedException);
                    statusCode = 400;
                    response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
                }
            } else {
                String errorMessage = "Unable to create a storage file (invalid password).";
                log.error(errorMessage);
                statusCode = 400;
                response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
            }
        }
        end(routingContext, statusCode, response);
    }


    /**
     * Returns the secret names as a JSON array; both the keystore and the names file must exist,
     * otherwise, or on a read error, the answer is 400.
     */
    public static void getKeys(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().headers().get("project-id");
        File storageFile = getStorageFile(projectId);
        File keysFile = getKeysFile(projectId);

        boolean hasError = false;

        if (storageFile.exists() && keysFile.exists()) {
            try {
                Set<String> keys = getCurrentKeys(projectId);
                response.appendBytes(Json.encode(keys).getBytes());
            } catch (IOException e) {
                hasError = true;
            }
        } else {
            hasError = true;
        }

        if (hasError) {
            String errorMessage = "Unable to read the keys file.";
            log.error(errorMessage);
            statusCode = 400;
            response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
        }

        end(routingContext, statusCode, response);
    }

    /**
     * Reads one per-environment secret by building the alias name_environmentId, for example alias
     * db and environment dev give db_dev. It needs a non-null environment id, a cached password
     * and an existing keystore, otherwise it throws IllegalArgumentException; a keystore that
     * cannot be opened with the cached password raises IllegalAccessError, and an alias that is
     * not present gives null.
     */
    public static String getSecret(String alias, String environmentId, String projectId) {
        char[] password = VAULT.get(projectId);
        String aliasFormat = String.format("%s_%s", alias, environmentId);
        File storageFile = getStorageFile(projectId);
        KeyStore ks = null;

        if (environmentId != null && (password != null && storageFile.exists())) {
            try (FileInputStream fis = new FileInputStream(storageFile)) {
                ks = KeyStore.getInstance(KEYSTORE_TYPE);
                ks.load(fis, password);

                Key ssoSigningKey = ks.getKey(aliasFormat, password);
                // The secret text is rebuilt from the key's encoded bytes, the same bytes setKey
                // stored through SecretKeySpec.
                if (ssoSigningKey != null)
                    return new String(ssoSigningKey.getEncoded());
                else log.error("Alias not found in keystore: " + alias);
            } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException | UnrecoverableKeyException e) {
                log.error("Unable to open keystore for alias: " + alias);
                throw new IllegalAccessError("Please unlock your project: Unable to open keystore for alias:" + alias);
            }
        } else {
            throw new IllegalArgumentException("To unlock the keyvault, you require a valid password and an active environment");
        }

        return null;
    }

    /**
     * Forgets every cached password, which locks all projects at once.
     */
    public static void clearVault() {
        VAULT.clear();
    }

    /**
     * Answers "true" or "false" as the body; unlike the header-based routes, this reads the
     * project id from the path parameter.
     */
    public static void isProjectUnlocked(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().getParam("projectId");
        response.appendString(String.valueOf(isUnlocked(projectId)));
        end(routingContext, statusCode, response);
    }

    public static boolean isUnlocked(String projectId) {
        return VAULT.containsKey(projectId);
    }

    /**
     * Stores one secret under a Base64-encoded alias parameter, with the Base64 secret in the
     * body, using the cached password for both keystore integrity and entry protection, then adds
     * the alias's name part to the names file.
     */
    public static void setKey(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().headers().get("project-id");
        String alias = decodeAlias(routingContext.request().getParam("alias"));
        byte[] secret = decodeSecret(routingContext.body().asString());
        char[] key = VAULT.get(projectId);
        File storageFile = getStorageFile(projectId);

        if (storageFile.exists()) {
            try (FileInputStream fis = new FileInputStream(storageFile)) {
                KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
                // With no cached password the key is null; any load or write failure ends in the
                // 400 answer below.
                keystore.load(fis, key);
                SecretKey secretKey = new SecretKeySpec(secret, ALGORITHM);
                KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(secretKey);
                KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(key);
                // setEntry replaces an existing entry with the same alias, so setting a secret
                // twice keeps only the latest value.
                keystore.setEntry(alias, entry, protection);

                try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                    keystore.store(fos, key);
                }

                Set<String> keys = getCurrentKeys(projectId);
                // The alias must contain an underscore; the part before the last one is the secret
                // name, so db_url_dev records db_url.
                int splitIndex = alias.lastIndexOf("_");
                String aliasKey = alias.substring(0, splitIndex);

                // The names file is a set, so storing the same name for a second environment adds
                // nothing new.
                keys.add(aliasKey);

                try (BufferedWriter writer = Files.newBufferedWriter(getKeysFile(projectId).toPath(), StandardCharsets.UTF_8)) { //Now convert the whole object to a JSON string and write it to the file
                    writer.write(Json.encode(keys));
                }


            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ignore) {
                String errorMessage = "Unable to write to the storage file.";
                log.error(errorMessage);
                statusCode = 400;
                response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
            }
        } else {
            String errorMessage = "Unable to read the storage file.";
            log.error(errorMessage);
            statusCode = 400;
            response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
        }

        end(routingContext, statusCode, response);
    }

    /**
     * Removes one per-environment secret and drops its name from the names file, splitting the
     * Base64-decoded alias at its last underscore the same way setKey does.
     */
    public static void deleteKey(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().headers().get("project-id");
        String alias = decodeAlias(routingContext.request().getParam("alias"));
        char[] key = VAULT.get(projectId);
        File storageFile = getStorageFile(projectId);

        if (storageFile.exists()) {
            try (FileInputStream fis = new FileInputStream(storageFile)) {
                KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
                keystore.load(fis, key);
                keystore.deleteEntry(alias);

                try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                    keystore.store(fos, key);
                }

                Set<String> keys = getCurrentKeys(projectId);
                int splitIndex = alias.lastIndexOf("_");
                String aliasKey = alias.substring(0, splitIndex);

                // The name is removed even though other environments may still hold a secret under
                // it, so the list then no longer shows that name.
                keys.remove(aliasKey);

                try (BufferedWriter writer = Files.newBufferedWriter(getKeysFile(projectId).toPath(), StandardCharsets.UTF_8)) { //Now convert the whole object to a JSON string and write it to the file
                    writer.write(Json.encode(keys));
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ignore) {
                String errorMessage = "Unable to update the storage file.";
                log.error(errorMessage);
                statusCode = 400;
                response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
            }
        } else {
            String errorMessage = "Unable to read the storage file.";
            log.error(errorMessage);
            statusCode = 400;
            response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
        }
        end(routingContext, statusCode, response);
    }

    /**
     * Deletes the project's keystore and forgets its password; the names file is left in place. A
     * missing keystore still answers 200, and a failed delete answers 417.
     */
    public static void revokeEncryption(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().getParam("projectId");
        File storageFile = getStorageFile(projectId);
        if (storageFile.exists()) {
            try {
                Files.delete(storageFile.toPath());
                VAULT.remove(projectId);
                log.info("Revoked encryption file.");
            } catch (IOException error) {
                log.error("Unable to revoke the encryption file.", error);
                statusCode = 417;
            }
        }

        end(routingContext, statusCode, response);
    }

    /**
     * Re-encrypts every secret under the new Base64 password in the body. The project must already
     * be unlocked, because the secrets are read with the old cached password before the new one
     * replaces it; reading after the swap would try to open the old file with the new password. A
     * missing keystore leaves everything unchanged and answers 200.
     */
    public static void updateKeystorePassword(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().headers().get("project-id");
        File storageFile = getStorageFile(projectId);
        char[] newKey = decodeKey(routingContext.body().asString());

        if (newKey.length > 0) {
            if (storageFile.exists()) {
                try {
                    // Alias to secret text; entries whose secret is null are skipped when the new
                    // keystore is built.
                    Map<String, String> secretsMap = new HashMap<>(); //Holds all key:value pairs

                    try {
                        // Tries every name against every environment, so names db and api with
                        // environments dev and prd give four lookups: db_dev, db_prd, api_dev,
                        // api_prd.
                        getCurrentKeys(projectId).forEach(alias -> {
                            try {
                                controller.getEnvironments(projectId).getEnvironments().forEach((environment) -> {
                                    try {
                                        // When the project is locked getSecret throws
                                        // IllegalArgumentException, which escapes this lambda and
                                        // is turned into the 403 answer further down.
                                        String secret = getSecret(alias, environment.getId(),projectId);
                                        // A combination that was never set maps to null here, and
                                        // that null is skipped when the new keystore is filled.
                                        secretsMap.put(alias + "_" + environment.getId(), secret); //Add to the map

                                    } catch (NullPointerException ignore) {
                                    }
                                });
                            } catch (IOException e) {
                                log.error("Unable to read environments", e);
                            }
                        });
                        KeyStore oldStore = KeyStore.getInstance(KEYSTORE_TYPE);
                        try (FileInputStream fis = new FileInputStream(storageFile)) {
                            oldStore.load(fis, VAULT.get(projectId));
                        }
                        // Every alias actually in the keystore is copied too, which carries over
                        // integration keys and any alias the name-by-environment loop did not
                        // produce; putIfAbsent keeps values already read by getSecret.
                        for (String storedAlias : Collections.list(oldStore.aliases())) {
                            secretsMap.putIfAbsent(storedAlias, getIntegrationKey(storedAlias, projectId));
                        }
                        // The old file and password are dropped only after every secret has been
                        // read into memory.
                        Files.delete(storageFile.toPath());
                        VAULT.remove(projectId);
                        VAULT.put(projectId, newKey);

                        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                        keyStore.load(null, newKey);
                        secretsMap.forEach((alias, secret) -> {
                            if (secret != null) {
                                try {
                                    SecretKey secretKey = new SecretKeySpec(secret.getBytes(), ALGORITHM);
                                    KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(secretKey);
                                    KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(newKey);
                                    // Each entry is protected with the new password, the same
                                    // value used to store the keystore below.
                                    keyStore.setEntry(alias, entry, protection);

                                } catch (KeyStoreException notEnteredException) {
                                    String errorMessage = "Unable to add the alias to the storage file.";
                                    log.error(errorMessage, notEnteredException);

                                }
                            }
                        });

                        try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                            keyStore.store(fos, newKey);

                        }

                    } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException notCreatedException) {
                        String errorMessage = "Unable to update the password for the storage file.";
                        log.error(errorMessage, notCreatedException);
                        statusCode = 400;
                        response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
                    }

                } catch (IllegalArgumentException noPassword) {
                    String errorMessage = "To update the storage password, you need to unlock the project first.";
                    log.error(errorMessage, noPassword);
                    statusCode = 403;
                    response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
                }
            }
        } else {
            String errorMessage = "Unable to create a storage file (invalid password).";
            log.error(errorMessage);
            statusCode = 400;
            response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
        }

        end(routingContext, statusCode, response);
    }

    /**
     * Checks the Base64 password in the body against the keystore named by the projectId path
     * parameter and caches it on success. A failed attempt counts towards the retry limit, and
     * reaching the limit starts a lockout.
     */
    public static void unlockProject(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().getParam("projectId");
        // Any cached password is dropped first, so a failed or refused attempt always leaves the
        // project locked.
        VAULT.remove(projectId);
        if (PREVENTION.canRetry(projectId)) {
            char[] key = decodeKey(routingContext.body().asString());
            File storageFile = getStorageFile(projectId);
            if (storageFile.exists()) {
                try (FileInputStream fis = new FileInputStream(storageFile)) {
                    KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
                    // A PKCS12 load with the wrong password fails its integrity check and throws,
                    // which is what separates a correct password from a wrong one here.
                    ks.load(fis, key);
                    VAULT.put(projectId, key);
                    PREVENTION.resetRetryCount(projectId);
                    PREVENTION.clearLock(projectId);
                    // Runs only after the password is cached, because the pruning step opens the
                    // keystore with the VAULT entry.
                    performSanityChecks(projectId);
                } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ignore) {
                    PREVENTION.addTryCount(projectId);
                    if (!PREVENTION.canRetry(projectId)) {
                        // The lock time is set only on the attempt that uses up the last retry.
                        PREVENTION.updateLockTime(projectId);
                    }

                    String errorMessage = String.format("Unable to unlock the storage file. Attempt %s out of %s", PREVENTION.getRetryCount(projectId), PREVENTION.getMaxRetries());
                    log.error(errorMessage);
                    statusCode = 400;
                    response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
                }
            } else {
                String errorMessage = "Unable to read the storage file.";
                log.error(errorMessage);
                statusCode = 400;
                response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
            }

        } else {
            // An expired lock is cleared here, but this request still gets the lockout answer;
            // only the next request can try a password again.
            if (PREVENTION.hasLockExpired(projectId)) {
                PREVENTION.resetRetryCount(projectId);
                PREVENTION.clearLock(projectId);
            }
            String errorMessage = "You have been locked out of the key file. Please try again later.";
            log.error(errorMessage);
            statusCode = 400;
            response.appendString(new ErrorResponse("0", errorMessage).getErrorResponse().encode());
        }
        end(routingContext, statusCode, response);
    }

    /**
     * Deletes keystore aliases that match no name and environment pair, for example secrets left
     * behind for an environment that has since been removed. Aliases that start with a double
     * underscore are always kept. Failures are only logged and the unlock that called it still
     * succeeds.
     */
    private static void performSanityChecks(String projectId) {
        log.info("Performing sanity check for encrypted data");
        try {
            File storageFile = getStorageFile(projectId);
            if (storageFile.exists()) {
                try (FileInputStream fis = new FileInputStream(storageFile)) {
                    char[] vaultKey = VAULT.get(projectId);
                    KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
                    ks.load(fis, vaultKey);

                    Enumeration<String> storedAliases = ks.aliases();
                    Set<String> possibleAliases = new HashSet<>();
                    List<Environment> currentEnvironments = controller.getEnvironments(projectId).getEnvironments();

                    getCurrentKeys(projectId).forEach(storedKey -> {
                        currentEnvironments.forEach(environment -> {
                            // Names are lowercased but environment ids are not, so for name DbUrl
                            // and environment dev the expected alias is dburl_dev.
                            possibleAliases.add(String.format("%s_%s", storedKey.toLowerCase(), environment.getId()));
                        });

                    });

                    boolean storageUpdated = false;
                    List<String> aliasesToRemove = new ArrayList<>();
                    while (storedAliases.hasMoreElements()) {
                        String storedAlias = storedAliases.nextElement();
                        if (!possibleAliases.contains(storedAlias) && !storedAlias.startsWith("__")) {
                            log.info("Removing data for a previously deleted environment");
                            // Aliases are collected first and deleted after the enumeration is
                            // finished, so the keystore is not changed while its aliases are being
                            // walked.
                            aliasesToRemove.add(storedAlias);
                            storageUpdated = true;
                        }
                    }

                    for (String alias : aliasesToRemove) {
                        ks.deleteEntry(alias);
                    }

                    // The file is rewritten only when at least one alias was removed.
                    if (storageUpdated) {
                        try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                            ks.store(fos, vaultKey);
                        }
                    }
                    log.info("Sanity check completed");
                } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
                    log.error("Unable to open keystore");
                }
            }
        } catch (IOException storageFileException) {
            log.error("Error finding the storage file");
        }
    }

    /**
     * Checks whether a secret exists for a Base64-encoded alias and environment id: 200 if
     * present, 409 if not set, and 417 when the project is locked or the environment id is
     * missing.
     */
    public static void existsInEnvironment(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();

        String projectId = routingContext.request().headers().get("project-id");
        String alias = decodeAlias(routingContext.request().getParam("alias"));
        String environmentId = decodeAlias(routingContext.request().getParam("environmentId"));

        try {
            if (getSecret(alias, environmentId, projectId) == null) {
                statusCode = 409;
            }
        } catch (IllegalArgumentException noPassword) {
            statusCode = 417;
        }
        end(routingContext, statusCode, response);
    }

    /**
     * Sends every answer as JSON with an explicit content length taken from the buffer, including
     * answers with an empty body.
     */
    private static void end(RoutingContext routingContext, int statusCode, Buffer response) {
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .end(response);
    }

    /**
     * Resolves project location/security/__STORAGE.jks; the security folder is created if it does
     * not exist.
     */
    private static File getStorageFile(String projectId) {
        Path securityDirectory = getWorkingDirectory(projectId);
        Path storageFile = securityDirectory.resolve(STORAGE_FILE);
        return storageFile.toFile();
    }

    private static File getKeysFile(String projectId) {
        // The environments folder is a sibling of the security folder, so the names file is
        // project location/environments/secrets.json.
        Path environmentsPath = getWorkingDirectory(projectId).getParent().resolve("environments");
        Path storageFile = environmentsPath.resolve(KEYS_FILE);
        return storageFile.toFile();
    }

    /**
     * Reads the names file into a set; a missing or malformed file throws IOException to the
     * caller.
     */
    public static Set<String> getCurrentKeys(String projectId) throws IOException {
        ObjectMapper mapper = josf.util.ObjectMapper.getMapper();
        File keysFile = getKeysFile(projectId);
        return mapper.readValue(keysFile, new TypeReference<Set<String>>() {
        });
    }

    /**
     * Looks up the project in the workspace and returns its security folder, creating it on
     * demand; if creation fails this is logged and the path is still returned.
     */
    private static Path getWorkingDirectory(String projectId) {
        String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
        Path path = Paths.get(projectLocation, "security");
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
        } catch (IOException e) {
            log.error("Unable to create security folder at " + path.toString(), e);
        }

        return path;
    }

    private static char[] decodeKey(String key) {
        try {
            // The decoded bytes are turned into characters with the platform default charset.
            return new String(Base64.getDecoder().decode(key)).toCharArray();
        } catch (IllegalArgumentException ignore) {
            return "".toCharArray();
        }
    }

    private static byte[] decodeSecret(String secret) {
        try {
            // Returns the decoded bytes after passing them through a String with the platform
            // default charset.
            return new String(Base64.getDecoder().decode(secret)).getBytes();
        } catch (IllegalArgumentException ignore) {
            return "".getBytes();
        }
    }

    private static String decodeAlias(String alias) {
        try {
            return new String(Base64.getDecoder().decode(alias));
        } catch (IllegalArgumentException ignore) {
            // Invalid Base64 yields an empty alias, which then goes on to the keystore calls.
            return "";
        }
    }

    /**
     * Removes every secret of one environment by deleting name_environmentId for each listed name;
     * it does nothing when the project is locked. The keystore is reopened and rewritten once per
     * name, and a failure for one name is logged while the loop goes on to the next.
     */
    public static void deleteByEnvironmentId(String projectId, String deletableEnvironmentId) {
        if (isUnlocked(projectId)) {
            try {
                getCurrentKeys(projectId).forEach(key -> {
                    String alias = String.format("%s_%s", key, deletableEnvironmentId);
                    char[] vaultKey = VAULT.get(projectId);
                    File storageFile = getStorageFile(projectId);

                    if (storageFile.exists()) {
                        try (FileInputStream fis = new FileInputStream(storageFile)) {
                            KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
                            keystore.load(fis, vaultKey);
                            keystore.deleteEntry(alias);

                            try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                                keystore.store(fos, vaultKey);
                            }
                        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ignore) {
                            String errorMessage = "Unable to update the storage file.";
                            log.error(errorMessage);
                        }
                    }
                });
            } catch (IOException e) {
                String errorMessage = "Unable to collect the keys file.";
                log.error(errorMessage);
            }
        }
    }

    /**
     * Reads a secret stored under the exact alias, with no environment suffix. A locked project or
     * missing keystore, and an alias that is not present, both throw IllegalArgumentException,
     * while a keystore that cannot be opened raises IllegalAccessError, so no null result comes
     * back from this method.
     */
    public static String getIntegrationKey(String alias, String projectId) throws IllegalArgumentException {
        char[] password = VAULT.get(projectId);
        File storageFile = getStorageFile(projectId);
        KeyStore ks = null;

        if (password != null && storageFile.exists()) {
            try (FileInputStream fis = new FileInputStream(storageFile)) {
                ks = KeyStore.getInstance(KEYSTORE_TYPE);
                ks.load(fis, password);

                Key ssoSigningKey = ks.getKey(alias, password);
                if (ssoSigningKey != null) {
                    return new String(ssoSigningKey.getEncoded());
                } else {
                    log.error("Alias not found in keystore: " + alias);
                    throw new IllegalArgumentException("Alias not found in keyvault.");
                }
            } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException | UnrecoverableKeyException e) {
                log.error("Unable to open keystore for alias: " + alias);
                throw new IllegalAccessError();
            }
        } else {
            throw new IllegalArgumentException("To unlock the keyvault, you require a valid password and an active environment");
        }
    }

    /**
     * Writes a secret under the exact alias and does not touch the names file, so integration keys
     * never show up in getKeys. A missing keystore or a load or write failure raises
     * IllegalAccessError with a message that the routes pass back to the client.
     */
    public static void setIntegrationKey(String alias, byte[] secret, String projectId) {
        char[] key = VAULT.get(projectId);
        File storageFile = getStorageFile(projectId);

        if (storageFile.exists()) {
            try (FileInputStream fis = new FileInputStream(storageFile)) {
                KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
                keystore.load(fis, key);
                SecretKey secretKey = new SecretKeySpec(secret, ALGORITHM);
                KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(secretKey);
                KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(key);
                keystore.setEntry(alias, entry, protection);

                try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                    keystore.store(fos, key);
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ignore) {
                String errorMessage = "Unable to write to the storage file.";
                log.error(errorMessage);
                throw new IllegalAccessError(errorMessage);
            }
        } else {
            String errorMessage = "Unable to read the storage file.";
            log.error(errorMessage);
            throw new IllegalAccessError(errorMessage);
        }
    }

    /**
     * Deletes the entry under the exact alias; both a missing keystore and a write failure are
     * only logged, so callers get no exception.
     */
    public static void deleteIntegrationKey(String alias, String projectId) {
        char[] key = VAULT.get(projectId);
        File storageFile = getStorageFile(projectId);

        if (storageFile.exists()) {
            try (FileInputStream fis = new FileInputStream(storageFile)) {
                KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
                keystore.load(fis, key);
                keystore.deleteEntry(alias);

                try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                    keystore.store(fos, key);
                }

            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ignore) {
                String errorMessage = "Unable to update the storage file.";
                log.error(errorMessage);
            }
        } else {
            String errorMessage = "Unable to read the storage file.";
            log.error(errorMessage);
        }
    }

    /**
     * Replaces a secret. The existence probe decides whether the old entry is deleted first; when
     * it throws IllegalArgumentException, because the alias is not present or the project is
     * locked, the set still runs and fails on its own if the keystore cannot be written.
     */
    public static void updateIntegrationKey(String alias, byte[] secret, String projectId) {
        try {
            getIntegrationKey(alias, projectId);
            deleteIntegrationKey(alias, projectId);
        } catch (IllegalArgumentException e) {
            log.debug("Key not available.");
        }

        setIntegrationKey(alias, secret, projectId);
    }

    /**
     * Reports with 200 or 400 whether an integration key can be read; the alias is used as given,
     * without Base64 decoding, and the error message is returned in the body.
     */
    public static void isSecretAvailable(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();

        String projectId = routingContext.request().headers().get("project-id");
        String alias = routingContext.request().getParam("alias");
        try {
            String secret = getIntegrationKey(alias, projectId);
            if (secret == null) {
                statusCode = 400;
                response.appendString(new ErrorResponse("0", "").getErrorResponse().encode());
            }
        } catch (IllegalAccessError | IllegalArgumentException e) {
            statusCode = 400;
            response.appendString(new ErrorResponse("0", e.getMessage()).getErrorResponse().encode());
        }

        end(routingContext, statusCode, response);
    }


    /**
     * Stores an integration key from the raw alias parameter and the Base64 body, answering 400
     * with the error message when writing fails.
     */
    public static void setIntegrationKey(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().headers().get("project-id");
        String alias = routingContext.request().getParam("alias");
        byte[] secret = decodeSecret(routingContext.body().asString());

        try {
            setIntegrationKey(alias, secret, projectId);
        } catch (IllegalAccessError e) {
            statusCode = 400;
            response.appendString(new ErrorResponse("0", e.getMessage()).getErrorResponse().encode());
        }

        end(routingContext, statusCode, response);
    }

    /**
     * Removes an integration key by raw alias; because the deletion only logs failures, this route
     * answers 200 even when nothing was removed.
     */
    public static void deleteIntegrationKey(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();
        String projectId = routingContext.request().headers().get("project-id");
        String alias = routingContext.request().getParam("alias");

        try {
            deleteIntegrationKey(alias, projectId);
        } catch (IllegalAccessError e) {
            statusCode = 400;
            response.appendString(new ErrorResponse("0", e.getMessage()).getErrorResponse().encode());
        }
        end(routingContext, statusCode, response);

    }

    /**
     * Replaces an integration key by raw alias with the Base64 body, answering 400 when the final
     * write raises IllegalAccessError.
     */
    public static void updateIntegrationKey(RoutingContext routingContext) {
        int statusCode = 200;
        Buffer response = Buffer.buffer();

        String projectId = routingContext.request().headers().get("project-id");
        String alias = routingContext.request().getParam("alias");
        byte[] secret = decodeSecret(routingContext.body().asString());

        try {
            updateIntegrationKey(alias, secret, projectId);
        } catch (IllegalAccessError e) {
            statusCode = 400;
            response.appendString(new ErrorResponse("0", e.getMessage()).getErrorResponse().encode());
        }

        end(routingContext, statusCode, response);
    }
}
