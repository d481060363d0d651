/*
 * Plain proxy configuration: host, port, optional credentials, auto-detection, system-proxy use
 * and separate toggles for driver download, browser proxy, API requests and GIT.
 */
package josf.test;

/**
 * Defines authentication and proxy Defaults
 */
public class ProxySettings {
    public String proxyHost;
    public int proxyPort;
    public String proxyUsername;
    public String proxyPassword;
    public boolean isEnabled = false;
    public boolean isEnabledForDriverDownload;
    public boolean isEnabledForBrowserProxy;
    public boolean isEnabledForAPIRequests;
    public boolean isEnabledForGIT;
    public boolean useCredentials;
    public boolean autoDetect = false;
    public boolean useSystemProxy;

    /**
     * Sets port 8080 and credentials off; every other flag starts false.
     */
    public ProxySettings() {
        this.useCredentials = false;
        this.proxyPort = 8080;
    }
}
