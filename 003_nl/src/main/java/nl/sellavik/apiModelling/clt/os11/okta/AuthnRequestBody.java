package nl.sellavik.apiModelling.clt.os11.okta;

import lombok.Data;

/**
 * Body of the Okta authn call: the credentials, the state token from the login page and the
 * authn options.
 */
@Data
public class AuthnRequestBody {

	String username;
	String password;
	String stateToken;
	AuthnOptions options;
}
