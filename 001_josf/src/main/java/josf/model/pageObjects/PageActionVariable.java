/*
 * Describes one input variable of a page action, with its type and the options it may take.
 */
package josf.model.pageObjects;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PageActionVariable {
    
    private String id;
    private String name;

    @Deprecated(since = "3.2.0", forRemoval = true)
    private List<String> allowedOptions;

    /**
     * Starts as an empty list rather than null, so callers can append options without a null
     * check.
     */
    private List<AllowedOption> describedOptions = new ArrayList<>();

    private PageActionVariableType type;
    

}
