/*
 * Describes one web action step: action and sub-action ids and names, options, the target object,
 * test data, a user description and screenshot fields.
 */
package josf.model.testStep.actionTypes;

import java.util.ArrayList;
import java.util.List;

import josf.action.web.JosfActionOption;
import josf.model.testStep.TestData;
import josf.model.testStep.TestObject;

/**
 * Holds Web actions
 */
public class WebStep {
    public String actionId;
    public String subActionId;
    public String actionName;
    public String subAction;
    public List<JosfActionOption> options;
    public TestObject object;
    public TestData testdata;
    public String takeScreenshot;
    public String screenshot;
    public String userDescription;

    /**
     * Ids and names start as empty strings and options as an empty list, so these are non-null on
     * a new step; object, test data and screenshot fields stay null.
     */
    public WebStep() {
        this.actionId = "";
        this.subActionId = "";
        this.actionName = "";
        this.subAction = "";
        this.options = new ArrayList<>();
    }
}
