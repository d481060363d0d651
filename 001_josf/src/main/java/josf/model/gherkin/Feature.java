/*
 * A Gherkin feature: its title, its description lines and its scenarios.
 */
package josf.model.gherkin;

import java.util.List;

public class Feature {
  public String title;
  public List<String> descriptions;
  public List<Scenario> scenarios;
}
