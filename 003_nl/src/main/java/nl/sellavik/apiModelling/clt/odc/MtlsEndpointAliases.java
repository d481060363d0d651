/*
 * Alternate endpoint addresses nested in the discovery document, bound by field name; any endpoint
 * the server omits stays null.
 */
package nl.sellavik.apiModelling.clt.odc;

public class MtlsEndpointAliases {
    public String token_endpoint;
    public String revocation_endpoint;
    public String introspection_endpoint;
    public String device_authorization_endpoint;
    public String registration_endpoint;
    public String userinfo_endpoint;
    public String pushed_authorization_request_endpoint;
    public String backchannel_authentication_endpoint;
}
