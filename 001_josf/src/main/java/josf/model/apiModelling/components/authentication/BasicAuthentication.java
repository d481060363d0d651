package josf.model.apiModelling.components.authentication;

public class BasicAuthentication implements Authorization {
    public String username;
    public String password;
    public boolean isPreemptive;

    /**
     * @return Lists the basic authentication data in the format: "BasicAuthentication.username:password"
     */
    @Override
    public String toAuthString() {
        // Example: username "a" and password "b" give "BasicAuthentication.a:b". isPreemptive is
        // not included.
        return String.format( "%s.%s:%s", this.getClass().getSimpleName(), username, password);
    }
}
