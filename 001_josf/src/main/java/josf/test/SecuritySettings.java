/*
 * Groups certificate and proxy settings; the constructor creates both, so neither is null on a new
 * instance.
 */
package josf.test;

/**
 * Defines certificate and proxy Defaults
 */
public class SecuritySettings {
    public CertificateSettings certificateSettings;
    public ProxySettings proxySettings;

    public SecuritySettings() {
        this.certificateSettings = new CertificateSettings();
        this.proxySettings = new ProxySettings();
    }
}
