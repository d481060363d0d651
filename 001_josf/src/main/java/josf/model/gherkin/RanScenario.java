/*
 * Result of running one scenario: per-step run data, the test context it ran in, and its title.
 */
package josf.model.gherkin;

import java.util.List;

import josf.test.TestContext;

public class RanScenario {
  public List<StepDefinitionRunData> stepDefinitionRunDatas;
  public TestContext ranContext;
  public String title;
}
