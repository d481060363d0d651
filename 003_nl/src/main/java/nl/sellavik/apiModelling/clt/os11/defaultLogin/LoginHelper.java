/*
 * Logs into an OutSystems environment with a username and password by posting a login request as
 * an anonymous client. authenticate clears the cookie store, fetches version info for the login
 * URL through VersionInfoService, and builds and serializes a LoginRequest. A second
 * VersionInfoService then rewrites that body, which is posted with the anonymous headers from
 * AuthenticationUtility. The one HttpClient serves both the version lookups and the login post.
 * Any caught failure, and any non-2xx status, ends in the same OutSystemsActionPackException.
 */
package nl.sellavik.apiModelling.clt.os11.defaultLogin;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.authentication.CLT20OS11DefaultLoginAuthentication;
import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.OutSystemsURL;
import nl.sellavik.apiModelling.clt.VersionInfo;
import nl.sellavik.apiModelling.clt.VersionInfoService;

import org.apache.http.client.utils.URIBuilder;

public class LoginHelper implements AuthenticationHelper<CLT20OS11DefaultLoginAuthentication> {
    private HttpClient _httpClient;
    private CookieManager _cookieManager;
    private VersionInfoService _versionInfoService;

    /**
     * Version lookups built here reuse the same client as the login post.
     */
    public LoginHelper(HttpClient httpClient, CookieManager cookieManager) {
        this._cookieManager = cookieManager;
        this._httpClient = httpClient;
        this._versionInfoService = new VersionInfoService(_httpClient);
    }

    /**
     * Executes the login to the OutSystems environment
     */
    @Override
    public void authenticate(CLT20OS11DefaultLoginAuthentication auth, SendableRequest request) {

        try {
            // Clears all stored cookies first, so cookies from an earlier session are not carried
            // into this login.
            _cookieManager.getCookieStore().removeAll();

            final OutSystemsURL osUrl = new OutSystemsURL(auth.loginUrl);

            InputParametersLogin inputParamtersLogin = new InputParametersLogin();
            inputParamtersLogin.setPassword(auth.password);
            inputParamtersLogin.setUsername(auth.username);
            // Login is always requested without the remember option.
            inputParamtersLogin.setRemember(false);

            LoginRequest loginRequest = new LoginRequest();

            // The version info is fetched over HTTP for the login URL; a NoSuchElementException
            // from this lookup is among those caught below.
            VersionInfo versionInfo = this._versionInfoService.getVersionInfo(osUrl);
            // The API version from the lookup is blanked before the version info is serialized
            // into the login body.
            versionInfo.setApiVersion("");

            loginRequest.setVersionInfo(versionInfo);
            loginRequest.setInputParameters(inputParamtersLogin);
            loginRequest.setViewName(auth.viewName);

            String requestBody = ObjectMapper.getMapper().writeValueAsString(loginRequest);

            // The string this returns, not requestBody itself, becomes the POST body.
            VersionInfoService versionInfoService = new VersionInfoService(_httpClient);
            final String updateVersionInfo =
                    versionInfoService.updateVersionInfo(new OutSystemsURL(auth.loginUrl),
                            requestBody);

            // Anonymous Cookie and X-CSRFToken values are sent because no user session exists yet
            // at this point.
            final List<Map.Entry<String, String>> headers = AuthenticationUtility.createAnonymousAuthHeaders();

            // The target is the login URL's base with its path; a malformed URL throws
            // URISyntaxException, which is caught below.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(
                            new URIBuilder(osUrl.getBaseUrl()).setPath(osUrl.getPath()).build())
                    .POST(HttpRequest.BodyPublishers.ofString(updateVersionInfo));

            // Headers are added in list order.
            headers.forEach(header -> {
                requestBuilder.header(header.getKey(), header.getValue());
            });

            HttpResponse<String> response = _httpClient.send(requestBuilder.build(),
                    HttpResponse.BodyHandlers.ofString());

            // Only the status is checked; any login cookies reach the cookie manager through the
            // client.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // Thrown inside the try, so the catch below replaces it with an identical
                // exception.
                throw new OutSystemsActionPackException(
                        "Unable to authenticate. Please validate the credentials, the Login viewname and the Login URL and try again.");
            }

        } catch (IOException | InterruptedException | URISyntaxException | OutSystemsActionPackException | NoSuchElementException e) {
            // Every listed failure ends here as one exception with the same fixed message, and the
            // caught exception is not attached as its cause.
            throw new OutSystemsActionPackException(
                    "Unable to authenticate. Please validate the credentials, the Login viewname and the Login URL and try again.");
        }
    }


}
