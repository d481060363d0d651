package josf.security.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import josf.util.Logger;

public class CertificateController {

    private char[] storePasswordCharArr;
    private String storePath;
    private KeyStore keyStore;
    private Logger LOG = Logger.getLogger("Certificate controller");
    /**
     * Extension list for certificate files; "pem" appears twice.
     */
    public static List<String> VALID_CERTIFICATE_EXTENSIONS = Arrays.asList("crt", "cer", "ca-bundle", "p7b", "p7c", "p7s", "pem", "p12", "pfx", "pem");

    private CertificateController() { }

    /**
     * Initialize a KeyStore management utility from the provided store location and password
     *
     * @param storePath the absolute path of the store on the system
     * @param storePassword the password for the target KeyStore
     * @return a CertificateController instance pointing to the keyStore under manipulation
     *
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     */
    public static CertificateController init(String storePath, String storePassword) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        CertificateController utility = new CertificateController();
        // A null password becomes an empty char array for loading and storing.
        utility.storePasswordCharArr = Objects.requireNonNullElse(storePassword, "").toCharArray();
        utility.storePath = storePath;
        // The store must already exist; this fails rather than creating one.
        utility.keyStore = utility.getKeyStore(storePath);
        return utility;
    }

    /**
     * Add a certificate to the keystore
     *
     * @param certPath the absolute path of the certificate to add to the keystore
     * @param alias the name the certificate should have in the keystore
     * @return the instance of the current Keystore management utility
     *
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public CertificateController addCertificate(String certPath, String alias) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {

        // Any failure while reading or storing is logged and rethrown to the caller.
        try (FileInputStream certInputStream = new FileInputStream(certPath)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate certificate = certificateFactory.generateCertificate(certInputStream);
            // An existing entry under the same alias is replaced.
            keyStore.setCertificateEntry(alias, certificate);
            safeStoreKeyStore();
        } catch (Exception e) {
            LOG.error(e);
            throw e;
        }
        return this;
    }

    /**
     * Update a certificate in the store
     *
     * @param certPath the absolute path of the certificate to add to the keystore
     * @param alias the name the certificate should have in the keystore
     * @return the instance of the current Keystore management utility
     *
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public CertificateController updateCertificate(String certPath, String alias) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // The delete is written to disk before the add; if the add then fails, the previous
        // certificate is restored and the error is rethrown.
        if (certificateExists(alias)) {
            Certificate previous = keyStore.getCertificate(alias);
            try {
                this.deleteCertificate(alias)
                        .addCertificate(certPath, alias);
            } catch (Exception e) {
                keyStore.setCertificateEntry(alias, previous);
                safeStoreKeyStore();
                throw e;
            }
        } else {
            throw new IllegalArgumentException("No such certificate found");
        }
        return this;
    }

    /**
     * Check whether a certificate exists in a keystore
     *
     * @param alias the name of the certificate in the keystore
     * @return true if the certificate is found, otherwise false
     */
    public boolean certificateExists(String alias) {
        // A keystore error is reported as "not found" instead of being thrown.
        try {
            Certificate certificate = keyStore.getCertificate(alias);
            return certificate != null;
        } catch (KeyStoreException e) {
            return false;
        }
    }

    /**
     * Return a certificate from a keystore
     *
     * @param alias the name of the certificate in the keystore
     * @return the certificate if it is found. Otherwise throws an IllegalArgumentException
     *
     * @throws KeyStoreException
     */
    public Certificate readCertificate(String alias) throws KeyStoreException {
        if (certificateExists(alias)) {
            return keyStore.getCertificate(alias);
        } else {
            throw new IllegalArgumentException("No such certificate found");
        }
    }

    /**
     * Delete an item from the keystore
     *
     * @param alias the alias of the certificate to delete
     *
     * @return the instance of the current Keystore management utility
     *
     * @throws IOException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     */
    public CertificateController deleteCertificate(String alias) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        keyStore.deleteEntry(alias);
        // Every change is written to disk immediately.
        safeStoreKeyStore();
        return this;
    }

    /**
     * Write the current keystore to a temporary file and move it over the store file
     *
     * @throws IOException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     *
     */
    private void safeStoreKeyStore() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        Path original = Paths.get(storePath);
        // The temporary file is created in the same directory as the store so the final move
        // replaces the file within one file system.
        Path tempFile = Files.createTempFile(original.getParent(), "keystore", ".tmp");

        try (FileOutputStream out = new FileOutputStream(tempFile.toFile())) {
            keyStore.store(out, storePasswordCharArr);
        } catch (Exception e) {
            // A failed write removes the temporary file and leaves the existing store file
            // unchanged.
            Files.deleteIfExists(tempFile);
            throw e;
        }

        // The store file is replaced only after the whole keystore has been written.
        Files.move(tempFile, original, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Load a keystore file from the specified location
     *
     * @param storePath the absolute path of the keystore on the system
     *
     * @throws IOException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     *
     */
    private KeyStore getKeyStore(String storePath) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        File storeFile = Paths.get(storePath).toFile();
        // A missing file is reported with its path before the type is detected.
        if (!storeFile.exists()) {
            throw new FileNotFoundException("The file does not exists: " + storePath);
        }
        // The keystore type is detected from the file contents and the same password is used to
        // open it.
        return KeyStore.getInstance(storeFile, this.storePasswordCharArr);
    }
}
