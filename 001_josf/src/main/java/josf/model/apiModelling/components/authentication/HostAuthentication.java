package josf.model.apiModelling.components.authentication;

public class HostAuthentication implements Authorization {

    /**
     * @return the fixed string "host"
     */
    @Override
    public String toAuthString() {
        // Every instance returns the same value, because the type has no fields.
        return String.format("host");
    }
}
