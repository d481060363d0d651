package josf.model.base;

import josf.model.testStep.TestStep;

/**
 * traditional test cases can have postConditions: steps that are executed after the test.
 */
public class PostCondition {
    /**
     * When true, an error in these steps fails the test itself.
     */
    public boolean failOnError;
    public String title;
    public TestStep[] steps;
}
