/*
 * Element of GroupCondition.listOfIterations pairing a VariableRunData row with steps.
 */
package josf.model.testStep;

import josf.model.datadriven.VariableRunData;

@SuppressWarnings("unused")
public class TrackingGroup {
    public VariableRunData varRow;
    public TestStep[] testSteps;
}
