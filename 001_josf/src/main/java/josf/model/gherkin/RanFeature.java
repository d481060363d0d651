package josf.model.gherkin;

import java.util.List;

/**
 * A feature after running, with each scenario's step data and context.
 */
public class RanFeature {
  public String title;
  public List<String> descriptions;
  public List<RanScenario> scenarios; // list of run scenarios
}
