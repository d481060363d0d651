package josf.model.pageObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import josf.model.testStep.TestStep;

import lombok.Getter;
import lombok.Setter;

/**
 * A reusable list of steps within a page object model. Each "${name}" placeholder of a variable
 * in the steps is filled in from the values of a page action reference.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageAction {

    private String id;
    private String title;
    private String description;

    private List<TestStep> steps;
    /**
     * Each variable here is matched by its id from a page action reference.
     */
    private List<PageActionVariable> variableList;
}
