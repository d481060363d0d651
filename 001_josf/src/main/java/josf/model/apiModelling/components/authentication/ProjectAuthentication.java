/*
 * Carries no data and maps from the JSON type "inherit-project". toAuthString always returns
 * "project".
 */
package josf.model.apiModelling.components.authentication;

public class ProjectAuthentication implements Authorization {

    /**
     * @return the fixed string "project"
     */
    @Override
    public String toAuthString() {
        return String.format("project");
    }
}
