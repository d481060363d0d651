package josf.test;

public class CertificateSettings {
    /**
     * The path is built with backslashes, so it matches the JDK trust store layout only on
     * Windows.
     */
    public final String storePath = System.getProperty("java.home") + "\\lib\\security\\cacerts";
    public String storePassword = "changeit";
    public String storeType = "jks";
    public boolean sslCheckingDisabled = false;

    public CertificateSettings() {
    }

}
