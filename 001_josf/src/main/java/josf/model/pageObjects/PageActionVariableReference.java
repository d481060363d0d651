package josf.model.pageObjects;

import lombok.Getter;
import lombok.Setter;

/**
 * The value given to one page action variable, found by the id of that variable.
 */
@Getter
@Setter
public class PageActionVariableReference {

    /**
     * Id of the page action variable, not of the reference itself.
     */
    private String id;
    private String value;
}
