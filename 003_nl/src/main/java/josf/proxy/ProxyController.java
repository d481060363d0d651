/*
 * Applies one ProxySettings object to several clients: JVM proxy system properties for plain URL
 * connections, a Selenium Proxy capability for browsers, a REST Assured ProxySpecification and a
 * java.net.Proxy for SOAP calls. Each client is switched between system mode and manual host and
 * port mode by the settings flags. Call order matters: in system mode getRestProxy and
 * getSOAPProxy read http.proxyHost and http.proxyPort, which applyProxyForUri sets or clears, and
 * both getters can clear those properties themselves.
 */
package josf.proxy;

import io.restassured.specification.ProxySpecification;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import josf.test.ProxySettings;
import josf.util.Logger;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.Proxy;

public class ProxyController {

    private ProxySettings settings;
    private Logger log = Logger.getLogger("Proxy controller");

    public ProxyController(ProxySettings settings) {
        this.settings = settings;
    }

    public void applyProxyForUri(boolean shouldApply) {
        // useSystemProxy is checked before isEnabled, so system mode applies even when the proxy
        // is disabled, and shouldApply is ignored; host and port properties set earlier stay in
        // place.
        if (settings.useSystemProxy) {
            useSystemProxies();
        } else if (settings.isEnabled && shouldApply) {
            log.info("Proxy is manually enabled");
            // System lookup is switched off first so the explicit values below take effect; one
            // host and port serve both HTTP and HTTPS.
            clearSystemProxy();
            setHttpProxy(settings.proxyHost, settings.proxyPort);
            setHttpsProxy(settings.proxyHost, settings.proxyPort);
        } else {
            clearHttpProxy();
            clearHttpsProxy();
            clearSystemProxy();
        }
    }

    public Proxy getWebDriverProxy(MutableCapabilities caps) {
        Proxy proxy = new Proxy();
        if (settings.isEnabled && settings.useSystemProxy){
            log.info("Proxy is system enabled");
            proxy.setProxyType(Proxy.ProxyType.SYSTEM);
            caps.setCapability("proxy", proxy);
        } else if (settings.isEnabled && settings.isEnabledForBrowserProxy) {
            log.info("Proxy is manually enabled");
            proxy.setProxyType(Proxy.ProxyType.MANUAL);
            proxy.setHttpProxy(String.format("%s:%s", settings.proxyHost, settings.proxyPort));
            if (settings.useCredentials) {
                proxy.setSocksUsername(settings.proxyUsername);
                proxy.setSocksPassword(settings.proxyPassword);
            }
            caps.setCapability("proxy", proxy);
        } else {
            log.info("Proxy is not enabled");
            // In the direct case caps is not changed, so it keeps any earlier proxy entry, while
            // the returned object says DIRECT.
            proxy.setProxyType(Proxy.ProxyType.DIRECT);
        }
        return proxy;
    }

    public ProxySpecification getRestProxy() {
        // Stays null when no proxy applies, including system mode without both the http.proxyHost
        // and http.proxyPort properties.
        ProxySpecification specification = null;
        if (settings.isEnabled && settings.useSystemProxy) {
            // A non-numeric http.proxyPort makes Integer.parseInt throw NumberFormatException.
            if (System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null)
                specification = new ProxySpecification(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort")), "http");
        } else if (settings.isEnabled && settings.isEnabledForAPIRequests) {
            specification = new ProxySpecification(settings.proxyHost, settings.proxyPort,"http");
            if (settings.useCredentials){
                specification.withAuth(settings.proxyUsername, settings.proxyPassword);
            }
        } else if (settings.isEnabled && !settings.isEnabledForAPIRequests){
            // Reached only when the proxy is enabled but not for API requests; a disabled proxy
            // leaves the JVM properties untouched.
            clearHttpProxy();
            clearHttpsProxy();
            clearSystemProxy();
        }
        return specification;
    }

    public java.net.Proxy getSOAPProxy() {
        if (settings.isEnabled && settings.useSystemProxy) {
            if (System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null) {
                SocketAddress sa = new InetSocketAddress(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort")));
                return new java.net.Proxy(java.net.Proxy.Type.HTTP, sa);
            }
            // System mode without the properties returns null and clears nothing.
            return null;
        }  else if (settings.isEnabled && settings.isEnabledForAPIRequests) {
            SocketAddress sa = new InetSocketAddress(settings.proxyHost, settings.proxyPort);
            return new java.net.Proxy(java.net.Proxy.Type.HTTP, sa);
        }
        // Reached whenever no proxy is returned outside system mode, so
        // all JVM proxy properties are cleared before returning null.
        clearHttpProxy();
        clearHttpsProxy();
        clearSystemProxy();
        return null;
    }

    private void useSystemProxies() {
        System.setProperty("java.net.useSystemProxies", "true");
    }

    private void setHttpProxy(String host, int port){
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void setHttpsProxy(String host, int port){
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    private void clearHttpProxy(){
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void clearHttpsProxy(){
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void clearSystemProxy(){
        // Writes false instead of removing the property, so system lookup counts as explicitly
        // off.
        System.setProperty("java.net.useSystemProxies", "false");
    }
}
