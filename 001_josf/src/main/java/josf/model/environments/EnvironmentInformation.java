/*
 * An environment name paired with a string-to-string map of variables.
 */
package josf.model.environments;

import java.util.Map;

public class EnvironmentInformation {
  public String environmentName;
  public Map<String, String> variables;
}
