/*
 * Token-based authorization whose toAuthString is the token itself, or "null" when the token is
 * unset.
 */
package josf.model.apiModelling.components.authentication;

public class OAuth2 implements Authorization {

    public String token;

    @Override
    public String toAuthString() {
        return String.format( "%s", token);
    }
}
