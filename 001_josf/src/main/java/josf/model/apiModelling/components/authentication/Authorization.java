/*
 * Common interface of every authorization kind; each kind renders itself as a string through
 * toAuthString.
 */
package josf.model.apiModelling.components.authentication;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson picks the concrete class from the JSON property "type", so {"type":"basic-auth",...}
 * becomes a BasicAuthentication. A type name with no entry in this list has no class to map to.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ProjectAuthentication.class, name = "inherit-project"),
        @JsonSubTypes.Type(value = HostAuthentication.class, name = "inherit-host"),
        @JsonSubTypes.Type(value = OAuth2.class, name = "oauth2"),
        @JsonSubTypes.Type(value = ApiKeyAuthentication.class, name = "api-key"),
        @JsonSubTypes.Type(value = NTLMAuthentication.class, name = "ntlm-auth"),
        @JsonSubTypes.Type(value = BasicAuthentication.class, name = "basic-auth"),
        @JsonSubTypes.Type(value = CLT20ODCAwsCognitoAuthentication.class, name = "clt20-odc-aws-cognito"),
        @JsonSubTypes.Type(value = CLT20OS11DefaultLoginAuthentication.class, name = "clt20-os11-default"),
        @JsonSubTypes.Type(value = CLT20OS11OktaAuthentication.class, name = "clt20-os11-okta"),
        @JsonSubTypes.Type(value = CLT20OS11OktaOIDCAuthentication.class, name = "clt20-os11-okta-oidc"),
        @JsonSubTypes.Type(value = NoAuthentication.class, name = "no-auth"),
        @JsonSubTypes.Type(value = CustomLoginAuthentication.class, name = "custom-login"),
})
public interface Authorization {
    // The shown implementations return one of four things: a fixed word ("project", "host" or
    // "none"), a bare token or key, "custom-login:" plus an id, or the simple class name followed
    // by username:password.
    String toAuthString();
}
