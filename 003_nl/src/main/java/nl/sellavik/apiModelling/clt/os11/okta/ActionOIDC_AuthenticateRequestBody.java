/*
 * JSON body posted to a server-side action endpoint: version info, view name (wildcard by default)
 * and named string inputs.
 */
package nl.sellavik.apiModelling.clt.os11.okta;

import java.util.HashMap;

import nl.sellavik.apiModelling.clt.VersionInfo;

public class ActionOIDC_AuthenticateRequestBody {
	public VersionInfo versionInfo;
	public String viewName = "*";
	public HashMap<String, String> inputParameters;
}
