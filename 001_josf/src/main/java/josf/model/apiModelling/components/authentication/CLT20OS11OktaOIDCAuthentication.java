/*
 * Username-password authorization with application, login and authenticate paths plus a view name.
 * toAuthString ignores these, so two instances that differ only in paths produce the same string.
 */
package josf.model.apiModelling.components.authentication;

public class CLT20OS11OktaOIDCAuthentication implements Authorization{
    public String username;
    public String password;
    public String applicationPath;
    public String loginPath;
    public String authenticatePath;
    public String viewName;

    /**
     * @return Lists the authentication data in the format: "CLT20OS11OktaOIDCAuthentication.username:password"
     */
    @Override
    public String toAuthString() {
        return String.format( "%s.%s:%s", this.getClass().getSimpleName(), username, password);
    }
}
