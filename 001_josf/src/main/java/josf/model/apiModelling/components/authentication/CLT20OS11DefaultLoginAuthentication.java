/*
 * Username-password authorization that also carries a login URL and a view name. toAuthString
 * includes only the class name and the credentials, as in
 * CLT20OS11DefaultLoginAuthentication.user:pass.
 */
package josf.model.apiModelling.components.authentication;

public class CLT20OS11DefaultLoginAuthentication implements Authorization{
    public String username;
    public String password;
    public String loginUrl;
    public String viewName;

    /**
     * @return Lists the authentication data in the format: "CLT20OS11DefaultLoginAuthentication.username:password"
     */
    @Override
    public String toAuthString() {
        return String.format( "%s.%s:%s", this.getClass().getSimpleName(), username, password);
    }
}
