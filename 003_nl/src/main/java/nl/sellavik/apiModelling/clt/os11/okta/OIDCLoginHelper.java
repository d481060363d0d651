/*
 * Authenticates a target through the OIDC flow: after clearing all stored cookies, it derives the
 * application root from the request, then runs the authenticate action, the authorize page, the
 * credential post, the step-up redirect and the code-posting login action in order. Each step
 * feeds the next through return values or fields kept by LoginHelperBase.
 */
package nl.sellavik.apiModelling.clt.os11.okta;

import java.net.CookieManager;
import java.net.http.HttpClient;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.authentication.CLT20OS11OktaOIDCAuthentication;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.VersionInfoService;

public class OIDCLoginHelper extends LoginHelperBase implements AuthenticationHelper<CLT20OS11OktaOIDCAuthentication> {

	/**
	 * The version info service shares the given client, so its calls use the same cookies.
	 */
	public OIDCLoginHelper(HttpClient httpClient, CookieManager cookieManager) {
		this._cookieManager = cookieManager;
		this._httpClient = httpClient;

		this._versionInfoService = new VersionInfoService(_httpClient);
	}

	@Override
	public void authenticate(CLT20OS11OktaOIDCAuthentication auth, SendableRequest request) {
		_cookieManager.getCookieStore().removeAll();
		String baseUrl = String.format("%s://%s", request.scheme, request.baseUrl + "/");

		// Any failure in these steps is replaced by one generic exception, so the original message
		// and cause are not passed on.
		try {
			String OIDC_LoginUrl = this.doAuthenticateFlow(baseUrl, auth.applicationPath, auth.authenticatePath, _versionInfoService);
			String stateToken = this.doAuthorize(OIDC_LoginUrl);
			this.sendAuthnRequest(auth.username, auth.password, stateToken);
			this.sendLoginStepUp(stateToken);
			this.sendActionOIDCLogin(baseUrl, auth.loginPath, auth.viewName, _versionInfoService);
		}
		catch(Exception e) {
			// Failures are passed on to the caller
			throw new OutSystemsActionPackException("Unable to authenticate. Please validate the credentials, the Login viewname and the Login URL and try again.");
		}
	}
}
