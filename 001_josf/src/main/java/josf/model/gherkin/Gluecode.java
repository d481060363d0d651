/*
 * Array of test steps that a step definition's gluecode field carries.
 */
package josf.model.gherkin;

import josf.model.testStep.TestStep;

public class Gluecode {
  public TestStep[] teststeps;
}
