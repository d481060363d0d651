package josf.test;

import java.nio.file.Paths;

public class CertificateSettings {
    /**
     * The path is joined from its parts with the platform separator, so it matches the JDK trust
     * store layout on any platform.
     */
    public final String storePath = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString();
    public String storePassword = "changeit";
    public String storeType = "jks";
    public boolean sslCheckingDisabled = false;

    public CertificateSettings() {
    }

}
