/*
 * Drives a scripted login against an identity provider over one shared HttpClient, whose cookie
 * manager carries session cookies from step to step. An entry step
 * (sendDefaultRequestAndExtractStateToken or doAuthorize) fetches a login page, stores the
 * provider's origin in _oktaBaseUrl from the response URI and scrapes a state token from the page
 * script. sendAuthnRequest posts the credentials with that token to the provider, and
 * sendLoginStepUp follows the step-up redirect and keeps the "code" query parameter it lands on.
 * sendActionOIDCLogin posts that code to the application, so the steps must run in this order.
 * Failures surface as OutSystemsActionPackException.
 */
package nl.sellavik.apiModelling.clt.os11.okta;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.OutSystemsURL;
import nl.sellavik.apiModelling.clt.VersionInfo;
import nl.sellavik.apiModelling.clt.VersionInfoService;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public class LoginHelperBase
{
	/**
	 * Assigned by the subclass constructors, which build it on the same HttpClient.
	 */
	protected VersionInfoService _versionInfoService;
	private String _oktaBaseUrl;
	/**
	 * Set only by sendLoginStepUp and read by sendActionOIDCLogin; if no code is found, it keeps
	 * its previous value (null on a fresh helper).
	 */
	private String _generatedCode;
	protected HttpClient _httpClient;
	protected CookieManager _cookieManager;

	/**
	 * Builds <origin>/<defaultAspxPrePathPart>/Default.aspx?OriginalURL=<baseUrl with
	 * path>&IsReactive=True, for example prefix "Login" and path "/App" give
	 * .../Login/Default.aspx with OriginalURL pointing at .../App, and returns the state token
	 * scraped from the page that answers it.
	 */
	protected String sendDefaultRequestAndExtractStateToken(String baseUrl, String path, String defaultAspxPrePathPart) {

		URI defaultRequestUri;
		try {
			// Using getBaseUrl drops any path or trailing "/" from baseUrl, so the separator added
			// here is never doubled.
			String defaultRequestOsUrl = this.getBaseUrl(baseUrl) + "/" + defaultAspxPrePathPart + "/Default.aspx";
			URI originalUrl = new URIBuilder(baseUrl)
					.setPath(path)
					.build();

			defaultRequestUri = new URIBuilder(defaultRequestOsUrl.toString())
				.addParameter("OriginalURL", originalUrl.toString())
				.addParameter("IsReactive", "True")
				.build();
		}
		catch (Exception e) {
			// Any builder or syntax error collapses into this single message, and the cause is not
			// attached.
			throw new OutSystemsActionPackException("Failed to build default request URI");
		}

		HttpRequest defaultRequest = HttpRequest.newBuilder()
			.uri(defaultRequestUri)
			.GET()
			.build();

		HttpResponse<String> authorizeResponse = sendRequest(defaultRequest);
		if (authorizeResponse.statusCode() != 200) {
			throw new OutSystemsActionPackException("Failed to send authorize request");
		}

		// The origin comes from the response URI rather than the request, so when the page was
		// reached through a redirect the later calls go to the host that finally answered.
		_oktaBaseUrl = this.getBaseUrl(authorizeResponse.uri());

		return this.extractStateToken(authorizeResponse.body());
	}

	/**
	 * Posts username, password and state token as JSON with both options set to true; only status
	 * 200 passes, and the response body is never read.
	 */
	protected void sendAuthnRequest(String username, String password, String stateToken) {
		AuthnOptions authnOptions = new AuthnOptions();
		authnOptions.setWarnBeforePasswordExpired(true);
		authnOptions.setMultiOptionalFactorEnroll(true);

		AuthnRequestBody authnRequestRawBody = new AuthnRequestBody();
		authnRequestRawBody.setUsername(username);
		authnRequestRawBody.setPassword(password);
		authnRequestRawBody.setStateToken(stateToken);
		authnRequestRawBody.setOptions(authnOptions);

		String authnRequestBody = null;
		try
		{
			authnRequestBody = ObjectMapper.getMapper().writeValueAsString(authnRequestRawBody);
		}
		catch (JsonProcessingException e)
		{
			throw new OutSystemsActionPackException("Invalid authn request");
		}

		URI authnUri;
		try
		{
			// Relies on _oktaBaseUrl having been set by an earlier entry step.
			authnUri = new URI(_oktaBaseUrl + "/api/v1/authn");
		}
		catch (Exception e)
		{
			throw new OutSystemsActionPackException("Invalid authn URI");
		}

		HttpRequest authnRequest = HttpRequest.newBuilder()
			.uri(authnUri)
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(authnRequestBody))
			.build();

		HttpResponse<String> authorizeResponse = sendRequest(authnRequest);
		// Prints the status to standard output on every call, whether or not it is 200.
		System.out.println("authorizeResponse.statusCode(): " + authorizeResponse.statusCode());
		if (authorizeResponse.statusCode() != 200) {
			throw new OutSystemsActionPackException("Failed to send authorize request");
		}
	}

	/**
	 * Requests the step-up redirect with the state token; a non-200 status throws with the code in
	 * the message.
	 */
	protected void sendLoginStepUp(String stateToken) {
		URI loginStepUpUri;
		try {
			loginStepUpUri = new URIBuilder(_oktaBaseUrl + "/login/step-up/redirect")
			.addParameter("stateToken", stateToken)
			.build();
		}
		catch (Exception e) {
			throw new OutSystemsActionPackException(e.getMessage());
		}

		HttpRequest loginStepUpRequest = HttpRequest.newBuilder()
			.uri(loginStepUpUri)
			.GET()
			.build();

		HttpResponse<String> loginResponse = sendRequest(loginStepUpRequest);
		if (loginResponse.statusCode() != 200) {
			throw new OutSystemsActionPackException("Failed to send login step-up request. Returned status code: " + loginResponse.statusCode() + ". Please validate if your password is correct or has expired.");
		}

		// Reads the query of the request that produced the final response, so after redirects it
		// sees the last URI reached; only the first "code" parameter is taken.
		Optional<NameValuePair> optionalSentQueryParam = new URIBuilder(loginResponse.request().uri())
				.getQueryParams()
				.stream()
				.filter(p -> p.getName().equals("code"))
				.findFirst();

		if (optionalSentQueryParam.isPresent())
		{
			this._generatedCode = optionalSentQueryParam.get().getValue();
		}
	}

	/**
	 * Matches text like var stateToken = 'ab\x2Dcd'; where each \s is exactly one whitespace
	 * character; . stops at line ends, so the greedy group runs to the last "';" on that line. The
	 * example yields "ab-cd"; no other escape is decoded, and no match throws.
	 */
	protected String extractStateToken(String body) {
		String regex = "var\\sstateToken\\s=\\s'(?<stateToken>.*)';";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(body);

		String stateToken = null;
		if (matcher.find()) {
			stateToken = matcher.group("stateToken");

			// The '-' is encoded with the odd '\x2D' sequence
			String encodedStateToken = stateToken.replace("\\x2D", "-");

			// Shouldn't we need to do some URL encoding at this point? ':', '$' and '?' can be unsafe characters
			return encodedStateToken;
		}
		else {
			throw new OutSystemsActionPackException("State token not found in response body");
		}
	}

	/**
	 * If the string does not parse as a URI, the stack trace is printed and the input is returned
	 * unchanged.
	 */
	protected String getBaseUrl(String url) {
		try {
			URI uri = new URI(url);
			return this.getBaseUrl(uri);
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
			return url;
		}
	}

	protected String getBaseUrl(URI uri) {
		String baseUrl = uri.getScheme() + "://" + uri.getHost();
		if (uri.getPort() != -1) {
			baseUrl += ":" + uri.getPort();
		}

		return baseUrl;
	}

	/**
	 * Reads the body as a String; any exception, including interruption, is rethrown with the
	 * target URI, while non-2xx statuses are returned for the caller to check.
	 */
	protected HttpResponse<String> sendRequest(HttpRequest request) {
		try {
			return _httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		}
		catch (Exception e) {
			throw new OutSystemsActionPackException("Request to " + request.uri().toString() + " failed");
		}
	}

	protected String doAuthorize(String url) throws URISyntaxException, IOException, InterruptedException {
		// Spaces are escaped first because a raw space makes URI parsing fail.
		URI uri = new URIBuilder(url.replace(" ", "%20"))
				.build();

		HttpRequest request = HttpRequest.newBuilder()
			.uri(uri)
			.GET()
			.build();

		HttpResponse<String> response = sendRequest(request);
		// As in the Default.aspx entry step, the provider origin comes from the URI the response
		// came from.
		this._oktaBaseUrl = this.getBaseUrl(response.uri());

		return this.extractStateToken(response.body());
	}

	/**
	 * Fetches version info for the authenticate endpoint, then posts BookmarkableURL (baseUrl with
	 * applicationPath) and returns data["OIDC_LoginUrl"]; a blank value throws.
	 */
	protected String doAuthenticateFlow(String baseUrl, String applicationPath, String authenticatePath,
		VersionInfoService versionInfoService) throws URISyntaxException, JsonProcessingException, JsonMappingException {

		// Get Version Info
		OutSystemsURL osUrl = new OutSystemsURL(baseUrl, authenticatePath);
		VersionInfo versionInfo = versionInfoService.getVersionInfo(osUrl);
		URI authenticateURL = new URIBuilder(baseUrl)
				.setPath(authenticatePath)
				.build();

		// Make the Action Authenticate call-out
		ActionOIDC_AuthenticateRequestBody authenticateRequestBody = new ActionOIDC_AuthenticateRequestBody();
		authenticateRequestBody.versionInfo = versionInfo;
		authenticateRequestBody.viewName = "*";
		authenticateRequestBody.inputParameters = new HashMap<String, String>();
		// The URIBuilder's toString gives the assembled URI without a separate build call.
		authenticateRequestBody.inputParameters.put("BookmarkableURL", new URIBuilder(baseUrl).setPath(applicationPath).toString());

		// Determine right CSRF Token!?
		HttpRequest authenticateFlow = HttpRequest.newBuilder()
			.uri(authenticateURL)
			.header("Content-Type", "application/json; charset=UTF-8")
			.header("x-csrftoken", "T6C+9iB49TLra4jEsMeSckDMNhQ=")
			.POST(HttpRequest.BodyPublishers.ofString(ObjectMapper.getMapper().writeValueAsString(authenticateRequestBody)))
			.build();

		HttpResponse<String> authenticateResponse = sendRequest(authenticateFlow);
		// The body is parsed whatever the status, so a non-JSON reply fails inside the mapper.
		ActionOIDC_AuthenticateResponseBody responseBody = ObjectMapper.getMapper().readValue(authenticateResponse.body(), ActionOIDC_AuthenticateResponseBody.class);

		String loginURL = responseBody.data.get("OIDC_LoginUrl");
		if(loginURL.isBlank()) {
			throw new OutSystemsActionPackException("An error occured during the collection of OIDC Login URL");
		}
		return loginURL;
	}

	/**
	 * Posts _generatedCode from sendLoginStepUp to the login action under the given view name,
	 * unlike the "*" wildcard that doAuthenticateFlow sends; only status 200 passes.
	 */
	protected void sendActionOIDCLogin(String baseUrl, String oidcLoginPath, String viewName, VersionInfoService versionInfoService) throws URISyntaxException, JsonProcessingException {

		// Get Version Info
		OutSystemsURL osUrl = new OutSystemsURL(baseUrl, oidcLoginPath);
		VersionInfo versionInfo = versionInfoService.getVersionInfo(osUrl);

		// Make the Action OIDC Login call-out
		ActionOIDC_AuthenticateRequestBody ActionOIDCLoginBody = new ActionOIDC_AuthenticateRequestBody();
		ActionOIDCLoginBody.versionInfo = versionInfo;
		ActionOIDCLoginBody.viewName = viewName;
		ActionOIDCLoginBody.inputParameters = new HashMap<String, String>();
		ActionOIDCLoginBody.inputParameters.put("code", this._generatedCode);


		// Sends the same fixed x-csrftoken header as doAuthenticateFlow.
		HttpRequest ActionOIDCLogin = HttpRequest.newBuilder()
			.uri(new URIBuilder(baseUrl).setPath(oidcLoginPath).build())
			.header("Content-Type", "application/json")
			.header("x-csrftoken", "T6C+9iB49TLra4jEsMeSckDMNhQ=")
			.POST(HttpRequest.BodyPublishers.ofString(ObjectMapper.getMapper().writeValueAsString(ActionOIDCLoginBody)))
			.build();

		HttpResponse<String> sendRequest = sendRequest(ActionOIDCLogin);
		if (sendRequest.statusCode() != 200) {
			throw new OutSystemsActionPackException("Failed to send action OIDC Login request");
		}

	}
}
