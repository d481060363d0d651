/*
 * Authenticates through the shorter flow: after clearing cookies, the application's Default.aspx
 * page under loginApplicationName yields the state token, then the credential post and the step-up
 * redirect follow. No code is posted to an application action, and each step's exception
 * propagates unchanged.
 */
package nl.sellavik.apiModelling.clt.os11.okta;

import java.net.CookieManager;
import java.net.http.HttpClient;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.authentication.CLT20OS11OktaAuthentication;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.VersionInfoService;

public class OktaLoginHelper extends LoginHelperBase implements AuthenticationHelper<CLT20OS11OktaAuthentication> {

	/**
	 * Wires the shared client and cookie manager the same way OIDCLoginHelper does.
	 */
	public OktaLoginHelper(HttpClient httpClient, CookieManager cookieManager) {
		this._cookieManager = cookieManager;
		this._httpClient = httpClient;

		this._versionInfoService = new VersionInfoService(_httpClient);
	}

	@Override
	public void authenticate(CLT20OS11OktaAuthentication auth, SendableRequest request) {
		this._cookieManager.getCookieStore().removeAll();
		String baseUrl = String.format("%s://%s", request.scheme, request.baseUrl + "/");

		// loginPath becomes the OriginalURL path and loginApplicationName the path segment before
		// Default.aspx.
		String stateToken = this.sendDefaultRequestAndExtractStateToken(baseUrl, auth.loginPath, auth.loginApplicationName);
		this.sendAuthnRequest(auth.username, auth.password, stateToken);
		this.sendLoginStepUp(stateToken);
	}

}
