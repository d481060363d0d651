/*
 * Resolves the two version tokens a screen-service call carries: the module version from the
 * application's moduleversioninfo endpoint and the API version scraped from JavaScript the
 * application serves. updateVersionInfo writes both into a JSON request body, while getVersionInfo
 * returns them without one. Lookups through get share a static response cache keyed by URL string
 * across all instances; getJsContentAsString and getRequestResponse bypass it. Failures are turned
 * into the package exception.
 */
package nl.sellavik.apiModelling.clt;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.util.ObjectMapper;

import org.apache.http.client.utils.URIBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class VersionInfoService {
    private HttpClient _client;

    public VersionInfoService(HttpClient client) {
        _client = client;
    }

    /**
     * Uses the body-less API version lookup, which reads only the screen-service script derived
     * from the URL path.
     */
    public VersionInfo getVersionInfo(OutSystemsURL osUrl) {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setModuleVersion(getModuleVersion(osUrl));
        versionInfo.setApiVersion(getApiVersion(osUrl));
        return versionInfo;
    }

    public String updateVersionInfo(OutSystemsURL osUrl, String requestBody) {
        String moduleVersion = this.getModuleVersion(osUrl);
        // Can be null when the fetched script holds no key for the action path; the next check
        // turns that into an exception.
        String apiVersion = this.getApiVersion(osUrl, requestBody);

        if (apiVersion == null) {
            throw new OutSystemsActionPackException("Please check the URL for this CLT Action. Unable to determine the correct viewName for the URL " + osUrl.toString());
        }

        // Replaces only the first moduleVersion string value, keeping key, spacing and quotes
        // through groups 1 and 3; quoteReplacement keeps a "$" or "\" in the token from being read
        // as a group reference.
        Pattern moduleVersionPattern = Pattern.compile("(\"moduleVersion\"\\s*:\\s*\")([^\"]*)(\")");
        Matcher moduleVersionMatcher = moduleVersionPattern.matcher(requestBody);
        if (moduleVersionMatcher.find()) {
            requestBody = moduleVersionMatcher.replaceFirst("$1" + Matcher.quoteReplacement(moduleVersion) + "$3");

            Pattern apiVersionPattern = Pattern.compile("(\"apiVersion\"\\s*:\\s*\")([^\"]*)(\")");
            Matcher apiVersionMatcher = apiVersionPattern.matcher(requestBody);
            // apiVersion is only searched once moduleVersion was found, so a body missing either
            // key is rejected.
            if (apiVersionMatcher.find()) {
                requestBody = apiVersionMatcher.replaceFirst("$1" + Matcher.quoteReplacement(apiVersion) + "$3");
            } else {
                throw new OutSystemsActionPackException("Please check the URL for this CLT Action. Unable to determine the correct viewName for the URL " + osUrl.toString());
            }
        } else {
            throw new OutSystemsActionPackException("Unable to find moduleVersion in requestBody");
        }

        return requestBody;
    }

    private String getModuleVersion(OutSystemsURL osUrl) {
        ModuleVersionInfo moduleVersionInfo;

        try {
            OutSystemsURL moduleVersionOutSystemsUrl = osUrl.getModuleVersionOutSystemsUrl();
            // Rebuilds the address from base and path only, so it carries no query.
            String url = String.format("%s%s", moduleVersionOutSystemsUrl.getBaseUrl(), moduleVersionOutSystemsUrl.getPath());
            // Any failure here, whether an invalid path, a network error or JSON mapping, is
            // wrapped into one message naming the path.
            moduleVersionInfo = ObjectMapper.getMapper().readValue(get(url).body(), ModuleVersionInfo.class);
        } catch (Exception e){
            throw new OutSystemsActionPackException("Unable to find ModuleVersion based on Path: " + osUrl.getPath() + " verify path is correct or hasn't changed");
        }

        String moduleVersion = moduleVersionInfo.getVersionToken();
        // A response without versionToken maps to null and is rejected like an empty token.
        if (moduleVersion == null || moduleVersion.isEmpty()) {
            throw new OutSystemsActionPackException("Unable to find ModuleVersion based on Path: " + osUrl.getPath() + " verify path is correct or hasn't changed");
        }
        return moduleVersion;
    }


    /**
     * Static, so responses fetched by one instance are reused by every other; entries are stored
     * whatever their status code.
     */
    private boolean useCache = true;
    private static Cache<String, HttpResponse<String>> cache = new Cache<>();

    private HttpResponse<String> get(String url) throws URISyntaxException, IOException, InterruptedException {
        // A hit returns the stored response without contacting the server; a miss sends a GET and
        // stores the result under the same URL string.
        if (useCache && cache.get(url).isPresent()) {
            System.out.println("size: " + cache.size() + " Cached value is used for " + url);
            return cache.get(url).get();
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(url))
                .GET()
                .build();

        HttpResponse<String> response = _client.send(request, HttpResponse.BodyHandlers.ofString());

        if (useCache) {
            cache.put(url, response);
        }

        return response;
    }

    /**
     * Scrapes the API version in three fetches: the application page for its module script, that
     * bundle for the import tied to the body's viewName, and the imported script for the key
     * paired with the action path.
     */
    private String getApiVersion(OutSystemsURL osUrl, String body) {

        try  {
            String domBaseUrlContent = get(osUrl.getBaseUrlWithApplicationName()).body();

            try {
                Document document = Jsoup.parse(domBaseUrlContent);
                // With no module script, first() gives null and attr throws, sending control to
                // the fallback; a body without viewName fails the same way.
                Element scriptElement = document.select("script[type='module']").first();

                String baseOsBundlePath = scriptElement.attr("src");
                String targetScreenName = ObjectMapper.getMapper().readTree(body).get("viewName").asText();

                String baseOsBundleContent = get(osUrl.getBaseUrlWithApplicationName() + "/" + baseOsBundlePath).body();
                String viewNameJSBundle = extractImportStatement(baseOsBundleContent, targetScreenName);
                if (viewNameJSBundle == null) {
                    throw new IllegalStateException("No import found for screen " + targetScreenName);
                }
                String serverActionJs = get(osUrl.getBaseUrlWithApplicationName() + "/scripts/" + viewNameJSBundle).body();

                String actionPath = osUrl.getScreenservicePath();
                return extractActionKey(serverActionJs, actionPath);
            } catch (Exception e) {
                // Fall back to the screen service script derived from the URL
                OutSystemsURL screenServiceJsOutSystemsUrl = osUrl.getScreenServiceJsOutSystemsUrl();
                domBaseUrlContent = get(screenServiceJsOutSystemsUrl.toString()).body();
                return extractActionKey(domBaseUrlContent, osUrl.getScreenservicePath());
            }
        }
        catch (URISyntaxException | IOException | InterruptedException  e) {
            // Only checked failures from get are mapped; runtime exceptions, such as an invalid
            // screen-service path in the fallback, propagate unchanged.
            throw new OutSystemsActionPackException("Unable to retrieve the API version");
        }
    }

    private String getApiVersion(OutSystemsURL osUrl) {
        OutSystemsURL screenServiceJsOutSystemsUrl = osUrl.getScreenServiceJsOutSystemsUrl();
        String content = getJsContentAsString(screenServiceJsOutSystemsUrl);
        String path = osUrl.getPath();

        // getPath starts with "/", so the first part is empty; the sublist from screenservices
        // joins to e.g. screenservices/M/ActionA for /App/screenservices/M/ActionA.
        List<String> urlParts = Arrays.asList(path.split("/"));
        int index = urlParts.indexOf("screenservices");
        List<String> sublist = urlParts.subList(index, urlParts.size());
        String screensServicesUrlPath = String.join("/", sublist);

        Matcher screenServiceMatcher = getScreenServiceMatcher(content);

        // Returns the API version of the first call, in text order, whose path equals that string.
        while (screenServiceMatcher.find()) {
            String screenservicesPath = screenServiceMatcher.group("screenservicesPath");

            if (screensServicesUrlPath.equals(screenservicesPath)) {
                return screenServiceMatcher.group("apiVersion");
            }
        }

        throw new OutSystemsActionPackException("Unable to find apiVersion based on Path " + path + " verify path is correct or hasn't changed");
    }

    public static String extractImportStatement(String input, String targetScreenName) {
        // Regular expression to match the import statement for the specific screenName
        String regex = "screenName:\\s*\"" + Pattern.quote(targetScreenName) + "\".*?return import\\(\"\\./([^\\\"]+)\"\\)";

        // Compile the regex
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        // DOTALL with the lazy .*? lets the match span lines and stop at the first import after
        // the screenName; Pattern.quote makes the name match literally.
        Matcher matcher = pattern.matcher(input);

        // Check if the pattern is found in the input
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Returns the quoted value right after the quoted action path, e.g.
     * "screenservices/M/ActionA", "k1" gives k1; null when absent.
     */
    public static String extractActionKey(String input, String actionPath) {
        // Regular expression to match the key associated with the path
        String regex = "\"" + Pattern.quote(actionPath) + "\"\\s*,\\s*\"([^\"]+)\"";

        // Compile the regex
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        // Check if the pattern is found in the input
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    private Matcher getScreenServiceMatcher(String content) {
        // Expects text like controller.call…("…", "<path>", "<version>" with one whitespace
        // character after each comma; without DOTALL a match stays within one line.
        String apiVersionRegex = "controller\\.call.*\\(\\\".*\\\",\\s\"(?<screenservicesPath>.*)\",\\s\\\"(?<apiVersion>.*)\\\"";
        Pattern screenServicePattern = Pattern.compile(apiVersionRegex);
        return screenServicePattern.matcher(content);
    }


    public String getJsContentAsString(OutSystemsURL osUrl) {
        // Goes straight to the client, not through the cache.
        return getRequestResponse(osUrl).body();
    }

    public <T> T getJsContentAs(Class<T> type, OutSystemsURL osUrl) {
        try {
            // Only JSON mapping errors are caught here; request failures are already converted by
            // getRequestResponse.
            return ObjectMapper.getMapper().readValue(getJsContentAsString(osUrl), type);
        } catch (JsonProcessingException e) {
            throw new OutSystemsActionPackException("Unable to map content to type. Type: " + type.getName());
        }
    }

    private HttpResponse<String> getRequestResponse(OutSystemsURL osUrl) {
        try  {
            // URIBuilder rebuilds the address from base and path only, so any query on the wrapped
            // URL is dropped.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(new URIBuilder(osUrl.getBaseUrl()).setPath(osUrl.getPath()).build()).GET();
            return _client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException | URISyntaxException e) {
            // The cause's text is included in the message.
            throw new OutSystemsActionPackException("Error during API request "  + e);
        }
    }

}
