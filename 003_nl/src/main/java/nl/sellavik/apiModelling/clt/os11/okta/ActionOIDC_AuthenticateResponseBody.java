/*
 * Deserialized reply of the action call, whose data map carries named string outputs such as the
 * login URL.
 */
package nl.sellavik.apiModelling.clt.os11.okta;

import java.util.HashMap;

import nl.sellavik.apiModelling.clt.VersionInfo;

public class ActionOIDC_AuthenticateResponseBody {
	public VersionInfo versionInfo;
	public String rolesInfo;
	public HashMap<String, String> data;
}
