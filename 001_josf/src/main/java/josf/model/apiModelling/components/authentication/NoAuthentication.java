package josf.model.apiModelling.components.authentication;

public class NoAuthentication implements Authorization {

    /**
     * @return the fixed string "none"
     */
    @Override
    public String toAuthString() {
        // Every instance returns the same value, because the type has no fields.
        return String.format("none");
    }
}
