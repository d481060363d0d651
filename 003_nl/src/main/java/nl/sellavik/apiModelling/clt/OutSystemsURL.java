/*
 * Wraps a java.net.URL built from a base plus path, or from one full URL string, and derives
 * related endpoints from its first path part and from the screen-service layout
 * <app>/screenservices/<module>[/<flow>/<screen>]/<action>. Derived endpoints come back as strings
 * or as new instances; only setPath and addPath replace the wrapped URL. Methods that need the
 * screen-service layout first call isValidScreenServicePath, which throws the package exception on
 * a mismatch, as does any string that fails to parse.
 */
package nl.sellavik.apiModelling.clt;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutSystemsURL {



    private URL _url;

    /**
     * Rejects a null or blank base; a null, empty or "/" path yields the base followed by one
     * slash.
     */
    public OutSystemsURL(String spec, String path) {
        if (spec == null || spec.trim().isBlank()) {
            throw new OutSystemsActionPackException("Invalid URL");
        }
        _url = createUrlWithPath(spec, path);
    }

    public OutSystemsURL(String fullPath) {
        _url = createUrlWithPath(fullPath);
    }

    public String getBaseUrl() {
        // Path and query are dropped; protocol, host and port remain.
        return _url.getProtocol() + "://" + _url.getAuthority();
    }

    public String getPath() {
        return _url.getPath();
    }

    public String getDomain() {
        return _url.getHost();
    }

    public String getProtocol() {
        return _url.getProtocol();
    }

    public String getOpenIdConfigurationUrl() {
        return getIdentityUrl() + "/.well-known/openid-configuration";
    }

    public String getIdentityUrl() {
        return getBaseUrl() + "/identity";
    }

    public String getStoreTokenUrl() {
        return getBaseUrl() + "/identityapi/v1alpha1/oidc/store-token";
    }

    public String getModuleservicesAuthConfigsUrl() {
        return getBaseUrl() + "/" + getPathParts().get(0) + "/moduleservices/auth/configs";
    }

    public String getOsChunkScriptUrl(String osChunk) {
        return getBaseUrlWithApplicationName() + "/scripts/" + osChunk;
    }

    public String getBaseUrlWithApplicationName() {
        isValidScreenServicePath();
        // Validation runs first, so this throws unless the path is a four- or six-part
        // screen-service path.
        return getBaseUrl() + "/" + getPathParts().get(0);
    }

    public String getActionName() {
        isValidScreenServicePath();
        // The action is the last part, e.g. ActionA for App/screenservices/M/ActionA.
        return getPathParts().get(getPathParts().size() - 1);
    }

    /**
     * Leading and trailing slashes are stripped before splitting, so "/App/x/" yields [App, x] and
     * an empty path yields one empty string; the list is fixed-size.
     */
    public List<String> getPathParts() {
        return splitPathIntoParts(getPath());
    }

    public OutSystemsURL getBaseUrlWithModule() throws MalformedURLException {
        String currentPath = getPath();

        if (isPathEmpty(currentPath)) {
            throw new MalformedURLException("No path available to transform to Module Path");
        }

        String baseUrl = getBaseUrl();
        List<String> urlParts = splitPathIntoParts(getPath());
        return new OutSystemsURL(baseUrl + "/" + urlParts.get(0) + "/screenservices");
    }

    public void setPath(String path) {
        // The argument is appended right after host and port, so it needs its own leading slash;
        // the old path and any query are discarded.
        _url = createUrlWithPath(getBaseUrl() + path);
    }

    public void addPath(String path) {
        // Appends to the whole current URL text, including any query, and reparses the result.
        _url = createUrlWithPath(_url.toString() + path);
    }

    public OutSystemsURL getModuleVersionOutSystemsUrl() {
        String currentPath = getPath();

        if (isPathEmpty(currentPath)) {
            throw new OutSystemsActionPackException("No path available to transform to ModuleVersion");
        }

        List<String> urlParts = splitPathIntoParts(currentPath);
        String moduleVersionPath = urlParts.get(0) + "/moduleservices/moduleversioninfo";
        return new OutSystemsURL(getBaseUrl() + "/" + moduleVersionPath);
    }

    public String getOsBundleControllerModuleImporterRegex() {
        isValidScreenServicePath();
        List<String> urlParts = splitPathIntoParts(getPath());
        int postScreensServicesIndex = urlParts.indexOf("screenservices") + 1;

        StringBuilder sb = new StringBuilder("");
        sb.append("viewModuleName:\"");

        // Takes the three parts after screenservices (module, flow and screen in a six-part path)
        // as dot-escaped prefixes, giving viewModuleName:"M\.F\.S\.mvc\$view" followed by a lazy
        // search that captures the relative module passed to import.
        for (int i = postScreensServicesIndex; i < (postScreensServicesIndex + 3); i++) {
            String part = urlParts.get(i);
            sb.append(part + "\\.");
        }

        sb.append("mvc\\$view\".*?controllerModuleImporter.*?import\\(\"\\.\\/(.*?)\"");
        return sb.toString();
    }

    @Override
    public String toString() {
        return _url.toString();
    }

    public String getScreenservicePath() {
        return toString().replace(getBaseUrlWithApplicationName().toString() + "/", "");
    }


    public OutSystemsURL getScreenServiceJsOutSystemsUrl() {
        isValidScreenServicePath();
        List<String> urlParts = splitPathIntoParts(getPath());
        int screensServicesIndex = urlParts.indexOf("screenservices");
        StringBuilder pathBuilder = new StringBuilder("");

        // The last part is skipped; parts up to screenservices become folders, with screenservices
        // itself replaced by scripts, and later parts are joined with dots, e.g.
        // App/screenservices/M/F/S/ActionA gives App/scripts/M.F.S.
        for (int i = 0; i < (urlParts.size() - 1); i++) {
            String part = urlParts.get(i);
            if ("screenservices".equals(part)) {
                pathBuilder.append("scripts/");
            } else if (i <= screensServicesIndex) {
                pathBuilder.append(part + "/");
            } else {
                pathBuilder.append(part + ".");
            }
        }

        // Six parts select mvc.js and four select controller.js, so App/screenservices/M/ActionA
        // gives App/scripts/M.controller.js.
        pathBuilder.append(urlParts.size() == 6 ? "mvc.js" : "controller.js");
        String screenServiceJsPath = pathBuilder.toString();
        return new OutSystemsURL(getBaseUrl() + "/" + screenServiceJsPath);
    }

    private URL createUrlWithPath(String fullPath) {
        try {
            // Needs an absolute URL; a relative or unparsable string raises
            // IllegalArgumentException or URISyntaxException, rethrown as the package exception
            // without its cause.
            return new URI(fullPath).toURL();
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            throw new OutSystemsActionPackException("Invalid URL");
        }
    }

    private URL createUrlWithPath(String spec, String path) {

        String formattedPath = formatPath(path);

        // Check Path does not contain BaseUrl and protocol
        Pattern pattern = Pattern.compile("http(.*?):\\/\\/");
        Matcher matcher = pattern.matcher(formattedPath);

        // Any "http...://" anywhere in the path is rejected, not only at its start.
        if (matcher.find()) {
            throw new OutSystemsActionPackException("Path should not contain Protocol, seems like BaseUrl is in path");
        }

        String urlString = spec.endsWith("/") ? spec + formattedPath : spec + "/" + formattedPath;

        try {
            return new URI(urlString).toURL();
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            throw new OutSystemsActionPackException("Invalid URL");
        }
    }

    private static List<String> splitPathIntoParts(String path) {
        String formattedPath = formatPath(path);
        List<String> urlParts = Arrays.asList(formattedPath.split("/"));

        return urlParts;
    }


    private static String formatPath(String path) {
        // Strips every leading and trailing slash, so "//App/x//" becomes "App/x"; null, blank or
        // "/" become empty.
        return !isPathEmpty(path) ? path.replaceAll("^/*|/*$", "") : "";
    }

    private static boolean isPathEmpty(String path) {
        return path == null || path.trim().isBlank() || path.equals("/");
    }

    private void isValidScreenServicePath() {
        List<String> urlParts = splitPathIntoParts(getPath());

        // Needs exactly four or six parts with screenservices second; the size test runs first, so
        // short paths fail here without an index error.
        if (!((urlParts.size() == 6 || urlParts.size() == 4) && urlParts.get(1).equals("screenservices"))) {
            throw new OutSystemsActionPackException("No valid OutSystems Api resource Path, should be <Application>/screenservice/<Module>/<?Flow?>/<?Screen?>/<ActionName>");
        }

        String actionName = urlParts.get(urlParts.size() - 1);

        // Only the prefix is checked, so a name such as ActionFoo or DataActionBar passes.
        if (!(actionName.startsWith("Action") || actionName.startsWith("DataAction") || actionName.startsWith("ScreenDataSet") || actionName.startsWith("ServiceAPI"))) {
            throw new OutSystemsActionPackException("Action name " + actionName + " is not supported. Only Action/DataAction/ScreenDataSet/ServiceAPI");
        }
    }

}
