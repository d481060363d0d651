package nl.sellavik.apiModelling.clt.os11.defaultLogin;

import lombok.Data;

import nl.sellavik.apiModelling.clt.VersionInfo;

/**
 * Serialised as the JSON body of the login call; field names become the JSON keys.
 */
@Data
public class LoginRequest {

    VersionInfo versionInfo;

    // -----------------------------------------------
    // | InputParameters | dto that holds the Input Parameters for the OutSystems login request

    InputParametersLogin inputParameters;

    /**
     * Login view name taken from the authentication settings.
     */
    String viewName;
}
