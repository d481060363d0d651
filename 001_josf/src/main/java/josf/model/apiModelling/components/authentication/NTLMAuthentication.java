package josf.model.apiModelling.components.authentication;

public class NTLMAuthentication implements Authorization {
    public String username;
    public String password;
    public String workstation;
    public String domain;

    /**
     * @return Lists the NTLM authentication data in the format: "NTLMAuthentication.username:password"
     */
    @Override
    public String toAuthString() {
        // workstation and domain are left out; example: "NTLMAuthentication.u:p".
        return String.format("%s.%s:%s", this.getClass().getSimpleName(), username, password);
    }
}
