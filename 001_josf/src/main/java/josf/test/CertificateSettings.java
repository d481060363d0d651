package josf.test;

public class CertificateSettings {
    /**
     * The path is built with the platform file separator, so it matches the JDK trust store
     * layout on any platform.
     */
    public final String storePath = System.getProperty("java.home") + java.io.File.separator + "lib"
            + java.io.File.separator + "security" + java.io.File.separator + "cacerts";
    public String storePassword = "changeit";
    public String storeType = "jks";
    public boolean sslCheckingDisabled = false;

    public CertificateSettings() {
    }

}
