/*
 * Authorization by a login id plus field values. toAuthString returns "custom-login:" followed by
 * the id and leaves out the field values.
 */
package josf.model.apiModelling.components.authentication;

import java.util.Map;

public class CustomLoginAuthentication implements Authorization {

    public String loginId;
    public Map<String, String> fieldValues;

    @Override
    public String toAuthString() {
        return "custom-login:"+loginId;
    }
}
