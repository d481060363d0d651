/*
 * Run record of a step definition: its name and the test steps it ran.
 */
package josf.model.gherkin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import josf.model.testStep.TestStep;

/**
 * Unknown JSON properties are skipped on read instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StepDefinitionRunData {
  public List<TestStep> steps;
  public String name;
}
