/*
 * Manages custom login plugins for a project. Each plugin is a compiled class whose bytes are
 * AES-GCM encrypted, prefixed with their IV and stored as Base64 text in a .txt file under the
 * project's settings/api/login directory. create validates an uploaded file by decrypting it,
 * defining its class and checking its interface, annotation and public constructor, then copies
 * the file under the annotation id. read, delete and findClassById each list that directory and
 * repeat the decode, decrypt and define steps per file, matching on the @CustomAPILogin id.
 * executeCustomLogin finds the matching class, instantiates it, injects request values into its
 * fields and calls login with the caller's CookieManager.
 */
package nl.sellavik.receivePorts.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import josf.model.apiModelling.components.authentication.CustomLoginAuthentication;
import josf.util.Logger;

import nl.sellavik.apiModelling.login.CustomAPILogin;
import nl.sellavik.apiModelling.login.CustomLoginRunner;
import nl.sellavik.models.forms.InputField;

import webApp.Starter;

/**
 * Encrypts, decrypts, and loads custom login classes
 */
public class CustomLoginController {

    private static Logger log = Logger.getLogger(CustomLoginController.class.getName());

    /**
     * GCM authenticates as well as encrypts, so altered data or a wrong key fails at doFinal
     * instead of producing wrong bytes.
     */
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12; // recommended for GCM
    private static final int GCM_TAG_LENGTH = 128; // bits
    /**
     * A single SecureRandom is shared by every encrypt call to generate IVs.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    //hard coded secret (placeholder)
    static final byte[] SECRET = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * This is the only key passed to decrypt anywhere in this class, so a file encrypted under any
     * other key fails decryption.
     */
    private static final SecretKey SECRET_KEY = new SecretKeySpec(SECRET, "AES");

    /**
     * Encrypts the given bytes, prefixing the result with the random IV.
     * @param plainBytes
     * @param key
     */
    static byte[] encrypt(byte[] plainBytes, SecretKey key) {
        log.info("Encrypting class bytes");
        try {
            // Each call draws a fresh 12-byte IV, because GCM must not reuse an IV under the same
            // key. The IV is stored in clear ahead of the ciphertext so decrypt can recover it.
            byte[] iv = new byte[GCM_IV_LENGTH];
            SECURE_RANDOM.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));

            // doFinal returns the ciphertext with the 128-bit (16-byte) tag appended, so 1000
            // plain bytes become 1016 bytes, and the returned array is 12 + 1016 = 1028 bytes.
            byte[] cipherBytes = cipher.doFinal(plainBytes);

            return ByteBuffer.allocate(iv.length + cipherBytes.length)
                    .put(iv)
                    .put(cipherBytes)
                    .array();
        } catch (GeneralSecurityException e) {
            log.error("Encryption failed", e);
            // Checked security exceptions are rethrown as the unchecked IllegalStateException.
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Reverses encrypt's layout: the first 12 bytes are the IV, and everything after them is
     * ciphertext plus tag.
     */
    static byte[] decrypt(byte[] encryptedBytes, SecretKey key) {
        log.info("Decrypting class bytes");
        try {
            ByteBuffer buffer = ByteBuffer.wrap(encryptedBytes);

            byte[] iv = new byte[GCM_IV_LENGTH];
            buffer.get(iv);

            // The get calls advance the buffer's position, so remaining() is exactly the
            // ciphertext length; a 1028-byte input leaves 1016 bytes.
            byte[] cipherBytes = new byte[buffer.remaining()];
            buffer.get(cipherBytes);

            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));

            // doFinal checks the tag before returning any plaintext. A mismatch throws
            // AEADBadTagException, a GeneralSecurityException, which the catch below turns into
            // IllegalArgumentException.
            return cipher.doFinal(cipherBytes);

        } catch (GeneralSecurityException e) {
            log.error("Decryption failed — invalid secret or corrupted data", e);
            throw new IllegalArgumentException(
                    "Decryption failed — invalid secret or corrupted data", e
            );
        }
    }

    /**
     * Turns an uploaded file into a loaded class. Each failed check is thrown as
     * IllegalArgumentException, and the class is returned only if it passes the interface,
     * annotation and public-constructor checks in that order.
     */
    private Class<?> decryptAndValidate(File encodedFile) {
        log.info("Decrypting and validating encoded file: " + (encodedFile != null ? encodedFile.getName() : "null"));

        if (encodedFile == null) {
            log.error("Encoded file cannot be null");
            throw new IllegalArgumentException("Encoded file cannot be null");
        }

        if (!encodedFile.exists()) {
            log.error("Encoded file does not exist: " + encodedFile.getName());
            throw new IllegalArgumentException("Encoded file does not exist");
        }

        byte[] classBytes;
        try {
            // strip removes surrounding whitespace such as a trailing newline, which the basic
            // Base64 decoder would reject.
            String encoded = Files.readString(encodedFile.toPath()).strip();
            byte[] encryptedBytes = Base64.getDecoder().decode(encoded);
            classBytes = decrypt(encryptedBytes, SECRET_KEY);
        } catch (IOException e) {
            log.error("Unable to read encoded file: " + encodedFile.getName(), e);
            throw new IllegalArgumentException("Unable to read encoded file: " + encodedFile.getName(), e);
        } catch (IllegalArgumentException e) {
            log.error("File does not contain valid encrypted content: " + encodedFile.getName(), e);
            throw new IllegalArgumentException("File does not contain valid encrypted content", e);
        }

        Class<?> loadedClass = loadClassFromBytes(classBytes);

        // getInterfaces lists only the interfaces in the class's own implements clause. A class
        // that gets CustomLoginRunner through a superclass or a sub-interface is therefore
        // rejected.
        if (!Arrays.asList(loadedClass.getInterfaces()).contains(CustomLoginRunner.class)) {
            log.error("Class must directly implement CustomLoginRunner: " + loadedClass.getName());
            throw new IllegalArgumentException("Class must directly implement CustomLoginRunner");
        }

        if (!loadedClass.isAnnotationPresent(CustomAPILogin.class)) {
            log.error("Class must be annotated with @CustomAPILogin: " + loadedClass.getName());
            throw new IllegalArgumentException("Class must be annotated with @CustomAPILogin");
        }

        // getConstructors returns public constructors only, so a class whose constructors are all
        // non-public fails here.
        if (loadedClass.getConstructors().length == 0) {
            log.error("Class must have a public constructor: " + loadedClass.getName());
            throw new IllegalArgumentException("Class must have a public constructor");
        }

        return loadedClass;
    }

    /**
     * Validates the encoded login file and stores it in the project's login directory.
     *
     * @param projectId
     * @param encodedFile
     */
    public void create(String projectId, File encodedFile) {
        log.info("Creating custom login for project: " + projectId);
        Class<?> validatedClass = decryptAndValidate(encodedFile);

        // The annotation id names the stored file; for example, id "oauth" is saved as
        // settings/api/login/oauth.txt.
        String id = validatedClass.getAnnotation(CustomAPILogin.class).id();

        try {
            Path target = getWorkingDirectory(projectId).resolve(id + ".txt");
            // Copies the original encrypted text unchanged. With REPLACE_EXISTING, a later upload
            // with the same id overwrites the earlier one.
            Files.copy(encodedFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Unable to save encoded file: " + encodedFile.getName(), e);
            throw new IllegalArgumentException("Unable to save encoded file: " + encodedFile.getName(), e);
        }
    }

    public List<CustomLoginDefinition> read(String projectId) throws IOException {
        log.info("Reading custom logins for project: " + projectId);
        Path directory = getWorkingDirectory(projectId);
        List<CustomLoginDefinition> definitions = new ArrayList<>();
        // try-with-resources closes the directory stream even if a file fails partway through.
        try (Stream<Path> files = Files.list(directory)) {
            // Files without the .txt suffix are ignored. Each remaining file is decoded, decrypted
            // and defined, and classes lacking @CustomAPILogin are silently skipped.
            files
                    .filter(f -> f.toString().endsWith(".txt"))
                    .forEach(f -> {
                        try {
                            String encoded = Files.readString(f).strip();
                            byte[] encryptedBytes = Base64.getDecoder().decode(encoded);
                            byte[] classBytes = decrypt(encryptedBytes, SECRET_KEY);
                            Class<?> loadedClass = loadClassFromBytes(classBytes);
                            CustomAPILogin annotation = loadedClass.getAnnotation(CustomAPILogin.class);
                            if (annotation != null) {
                                definitions.add(toDefinition(annotation, loadedClass));
                            }
                        } catch (IOException e) {
                            // The lambda cannot throw a checked exception, so the IOException is
                            // wrapped. It ends the whole listing and leaves read unchecked; a
                            // decryption failure's IllegalArgumentException ends it the same way.
                            throw new UncheckedIOException(new IOException("Unable to read file: " + f.getFileName(), e));
                        }
                    });
        }
        return definitions;
    }

    private CustomLoginDefinition toDefinition(CustomAPILogin annotation, Class<?> clazz) {
        // getDeclaredFields sees only fields declared on the class itself, not inherited ones, and
        // only those carrying @InputField become form fields.
        List<CustomLoginDefinition.CustomLoginField> fields = Arrays.stream(clazz.getDeclaredFields())
                .filter(f -> f.isAnnotationPresent(InputField.class))
                .map(f -> {
                    InputField input = f.getAnnotation(InputField.class);
                    return new CustomLoginDefinition.CustomLoginField(
                            f.getName(),
                            input.type().name(),
                            input.label(),
                            input.hint(),
                            input.required(),
                            input.placeholder(),
                            input.order()
                    );
                })
                .sorted((a, b) -> Integer.compare(a.order(), b.order()))
                .toList();

        return new CustomLoginDefinition(
                annotation.id(),
                annotation.name(),
                annotation.description(),
                annotation.icon(),
                fields
        );
    }

    /**
     * Removes the encoded class file from disk for the given login id.
     *
     * @param projectId the project id
     * @param loginId   the @CustomAPILogin id to delete
     */
    public void delete(String projectId, String loginId) throws IOException {
        // Matches on the id inside each decrypted class rather than on the file name, so every
        // file whose class carries loginId is deleted. If none match, nothing happens and no error
        // is raised.
        log.info("Deleting custom login '" + loginId + "' for project: " + projectId);
        Path directory = getWorkingDirectory(projectId);
        try (Stream<Path> files = Files.list(directory)) {
            files
                    .filter(f -> f.toString().endsWith(".txt"))
                    .forEach(f -> {
                        try {
                            String encoded = Files.readString(f).strip();
                            byte[] encryptedBytes = Base64.getDecoder().decode(encoded);
                            byte[] classBytes = decrypt(encryptedBytes, SECRET_KEY);
                            Class<?> loadedClass = loadClassFromBytes(classBytes);
                            CustomAPILogin annotation = loadedClass.getAnnotation(CustomAPILogin.class);
                            if (annotation != null && annotation.id().equals(loginId)) {
                                Files.delete(f);
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
    }

    public CustomLoginRunner createLoginInstance(String projectId, CustomLoginAuthentication request) throws Exception {
        Class<?> loadedClass = findClassById(projectId, request.loginId);
        // Calls the first constructor reflection returns with no arguments, so that constructor
        // must take none. A constructor that takes parameters, or a private one, makes newInstance
        // throw.
        CustomLoginRunner runner = (CustomLoginRunner) loadedClass.getDeclaredConstructors()[0].newInstance();

        // Each key must name a field declared on the class itself, or getDeclaredField throws
        // NoSuchFieldException. setAccessible lets private fields be written, and each field must
        // accept a String value.
        for (Map.Entry<String, String> entry : request.fieldValues.entrySet()) {
            Field field = loadedClass.getDeclaredField(entry.getKey());
            field.setAccessible(true);
            field.set(runner, entry.getValue());
        }
        return runner;
    }

    /**
     * Finds the class matching loginId, sets its fields from fieldValues,
     * calls login(), and returns whether it succeeded.
     *
     * @param projectId the project id
     * @param request   the login id and field values
     * @return true if login succeeded, false otherwise
     */
    public boolean executeCustomLogin(String projectId, CustomLoginAuthentication request, CookieManager cookieManager) {
        log.info("Executing custom login '" + request.loginId + "' for project: " + projectId);
        try {
            // Any Exception from lookup, construction, field injection or login is logged and
            // turned into false. True means only that login returned without throwing.
            CustomLoginRunner runner = createLoginInstance(projectId, request);
            runner.login(cookieManager);
            return true;
        } catch (Exception e) {
            log.error("Failed to execute custom login '" + request.loginId + "'", e);
            return false;
        }
    }

    private Class<?> findClassById(String projectId, String loginId) throws IOException {
        Path directory = getWorkingDirectory(projectId);
        try (Stream<Path> files = Files.list(directory)) {
            // The stream is lazy, so findFirst stops at the first matching class and later files
            // are never decrypted. A failing file before the match aborts the search, and no match
            // throws IllegalArgumentException naming the id.
            return files
                    .filter(f -> f.toString().endsWith(".txt"))
                    .map(f -> {
                        try {
                            String encoded = Files.readString(f).strip();
                            byte[] encryptedBytes = Base64.getDecoder().decode(encoded);
                            byte[] classBytes = decrypt(encryptedBytes, SECRET_KEY);
                            return loadClassFromBytes(classBytes);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    })
                    .filter(clazz -> {
                        CustomAPILogin annotation = clazz.getAnnotation(CustomAPILogin.class);
                        return annotation != null && annotation.id().equals(loginId);
                    })
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No custom login found with id: " + loginId));
        }
    }

    public Path getWorkingDirectory(String projectId) throws IOException {
        log.info("Getting working directory for project: " + projectId);
        // The location comes from the shared workspace; for example, /work/shop yields
        // /work/shop/settings/api/login.
        Path path = Path.of(
                Starter.getWorkspace().getProject(projectId).getLocation(),
                "settings",
                "api",
                "login"
        );

        // The directory and its parents are created on first use, so create, read, delete and
        // findClassById all work on a project that has no logins yet.
        if (!Files.exists(path)) {
            Files.createDirectories(path);
        }

        return path;
    }

    private Class<?> loadClassFromBytes(byte[] classBytes) {
        //define a class loader
        return new ClassLoader(this.getClass().getClassLoader()) {
            Class<?> define() {
                // Passing null as the name lets defineClass take the class name from the bytes.
                // The define method exists to reach the protected defineClass from inside the
                // subclass.
                return defineClass(null, classBytes, 0, classBytes.length);
            }
        }.define();
    }
}
