/*
 * Groups a titled list of API post-condition test steps with retry settings.
 */
package josf.model.base;

import josf.model.testStep.TestStep;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString from these fields.
 */
@Data
public class ApiPostCondition {
    public RetryConditions retryConditions;
    public String title;
    public TestStep[] steps;
}
