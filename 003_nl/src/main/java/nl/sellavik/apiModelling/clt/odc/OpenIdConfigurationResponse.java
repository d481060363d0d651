/*
 * Mirrors an OpenID Connect discovery document: the public field names equal the JSON keys, so
 * Jackson binds them without annotations, and an absent key leaves its field at the Java default.
 */
package nl.sellavik.apiModelling.clt.odc;

import java.util.ArrayList;

public class OpenIdConfigurationResponse {
    /**
     * Identifier of the server; tokens it issues name this value as their issuer.
     */
    public String issuer;
    public String authorization_endpoint;
    public String token_endpoint;
    public String introspection_endpoint;
    public String userinfo_endpoint;
    public String end_session_endpoint;
    /**
     * Primitive booleans read false when the key is absent, so an omitted flag cannot be told
     * apart from an explicit false.
     */
    public boolean frontchannel_logout_session_supported;
    public boolean frontchannel_logout_supported;
    /**
     * Location of the keys used to verify the signatures of tokens this server issues.
     */
    public String jwks_uri;
    public String check_session_iframe;
    /**
     * List fields stay null, not empty, when the key is missing, so callers need a null check
     * before iterating.
     */
    public ArrayList<String> grant_types_supported;
    public ArrayList<String> acr_values_supported;
    public ArrayList<String> response_types_supported;
    public ArrayList<String> subject_types_supported;
    public ArrayList<String> id_token_signing_alg_values_supported;
    public ArrayList<String> id_token_encryption_alg_values_supported;
    public ArrayList<String> id_token_encryption_enc_values_supported;
    public ArrayList<String> userinfo_signing_alg_values_supported;
    public ArrayList<String> userinfo_encryption_alg_values_supported;
    public ArrayList<String> userinfo_encryption_enc_values_supported;
    public ArrayList<String> request_object_signing_alg_values_supported;
    public ArrayList<String> request_object_encryption_alg_values_supported;
    public ArrayList<String> request_object_encryption_enc_values_supported;
    public ArrayList<String> response_modes_supported;
    public String registration_endpoint;
    /**
     * Client authentication methods the token endpoint accepts, as published by the server.
     */
    public ArrayList<String> token_endpoint_auth_methods_supported;
    public ArrayList<String> token_endpoint_auth_signing_alg_values_supported;
    public ArrayList<String> introspection_endpoint_auth_methods_supported;
    public ArrayList<String> introspection_endpoint_auth_signing_alg_values_supported;
    public ArrayList<String> authorization_signing_alg_values_supported;
    public ArrayList<String> authorization_encryption_alg_values_supported;
    public ArrayList<String> authorization_encryption_enc_values_supported;
    public ArrayList<String> claims_supported;
    public ArrayList<String> claim_types_supported;
    /**
     * Whether the server accepts the claims request parameter.
     */
    public boolean claims_parameter_supported;
    public ArrayList<String> scopes_supported;
    public boolean request_parameter_supported;
    public boolean request_uri_parameter_supported;
    public boolean require_request_uri_registration;
    public ArrayList<String> code_challenge_methods_supported;
    public boolean tls_client_certificate_bound_access_tokens;
    public String revocation_endpoint;
    public ArrayList<String> revocation_endpoint_auth_methods_supported;
    public ArrayList<String> revocation_endpoint_auth_signing_alg_values_supported;
    public boolean backchannel_logout_supported;
    public boolean backchannel_logout_session_supported;
    public String device_authorization_endpoint;
    public ArrayList<String> backchannel_token_delivery_modes_supported;
    public String backchannel_authentication_endpoint;
    public ArrayList<String> backchannel_authentication_request_signing_alg_values_supported;
    /**
     * When true, authorization requests must first be pushed to
     * pushed_authorization_request_endpoint.
     */
    public boolean require_pushed_authorization_requests;
    public String pushed_authorization_request_endpoint;
    /**
     * Nested object bound into MtlsEndpointAliases; null when the server publishes no aliases.
     */
    public MtlsEndpointAliases mtls_endpoint_aliases;
    public boolean authorization_response_iss_parameter_supported;
}
