/*
 * Links a page action of a page object model to its variable values and the test steps it ran.
 */
package josf.model.pageObjects;

import java.util.List;

import josf.model.testStep.TestStep;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PageActionReference {
    
    private String pageObjectModelId;
    private String pageActionId;
    private String userDescription;

    
    private List<PageActionVariableReference> variables;
    private List<TestStep> ranSteps;

}
