package josf.model.base;

import josf.model.datadriven.DataSheetReference;
import josf.model.testStep.TestStep;
import josf.test.TestContext;

import lombok.Getter;

/**
 * TraditionalTestcases do not follow the Gherkin syntax; they are defined as a list of steps.
 */
public class TraditionalTestCase {
    public TestStep[] steps;
    public PreCondition preCondition;
    public PostCondition postCondition;
    public String title;
    public String description;
    @Getter
    public String id;

    /**
     * Superseded by dataDrivenStorageReference and marked for removal; prefer the reference.
     */
    @Deprecated(since = "3.2.0", forRemoval = true)
    public String dataDrivenStorageId;
    public DataSheetReference dataDrivenStorageReference;
    public String[] tags;
    /**
     * When skip is true, skipReason and skipStatus describe the reported outcome.
     */
    public boolean skip;
    public String skipReason;
    public String skipStatus;
    public String issueTracker;
    /**
     * Context captured while the test case ran.
     */
    public TestContext ranContext;
}
