/*
 * Two-string pair that GroupCondition references as its condition type.
 */
package josf.model.testStep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
@SuppressWarnings("unused")
public class GroupConditionType {
    public String value;
    public String viewValue;
}
