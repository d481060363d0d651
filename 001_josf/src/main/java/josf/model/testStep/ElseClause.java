/*
 * Public-field holder of a named array of nested test steps.
 */
package josf.model.testStep;

@SuppressWarnings("unused")
public class ElseClause {
    public String groupName;
    public TestStep[] testSteps;
}
