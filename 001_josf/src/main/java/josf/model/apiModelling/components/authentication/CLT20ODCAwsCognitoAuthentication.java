package josf.model.apiModelling.components.authentication;

public class CLT20ODCAwsCognitoAuthentication implements Authorization{
    public String username;
    public String password;

    /**
     * @return Lists the authentication data in the format: "CLT20ODCAwsCognitoAuthentication.username:password"
     */
    @Override
    public String toAuthString() {
        // Example: username "a" and password "b" give "CLT20ODCAwsCognitoAuthentication.a:b".
        return String.format( "%s.%s:%s", this.getClass().getSimpleName(), username, password);
    }
}
