package josf.model.pageObjects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One allowed value of a page action variable, with a description of that value.
 */
@Getter
@Setter
@NoArgsConstructor
public class AllowedOption {

    /**
     * The no-args constructor and setters let JSON readers fill both fields.
     */
    private String value;
    private String description;

    /**
     * Converts a plain allowed option into a described option that has no description yet.
     */
    public AllowedOption(String value) {
        this.value = value;
    }
}
