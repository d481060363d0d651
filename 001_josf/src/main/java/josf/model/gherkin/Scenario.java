/*
 * A titled scenario made up of an ordered array of step definitions.
 */
package josf.model.gherkin;

public class Scenario {
  public String title;
  public StepDefinition[] stepdefinitions;
}
