/*
 * Named nested step array with a GroupCondition and loop-iteration name and start settings.
 */
package josf.model.testStep;

@SuppressWarnings("unused")
public class TestStepGroup {
    public int groupType;
    public String groupName;
    public TestStep[] testSteps;
    public GroupCondition groupCondition;
    public String customLoopIterationName;
    public int customLoopIterationStart;
}
