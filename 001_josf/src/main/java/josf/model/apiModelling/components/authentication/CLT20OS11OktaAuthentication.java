/*
 * Username-password authorization with a login path and a login application name. Those extra
 * fields do not appear in toAuthString, which yields ClassName.username:password.
 */
package josf.model.apiModelling.components.authentication;

public class CLT20OS11OktaAuthentication implements Authorization{
    public String username;
    public String password;
    public String loginPath;
    public String loginApplicationName;

    /**
     * @return Lists the authentication data in the format: "CLT20OS11OktaAuthentication.username:password"
     */
    @Override
    public String toAuthString() {
        return String.format( "%s.%s:%s", this.getClass().getSimpleName(), username, password);
    }
}
