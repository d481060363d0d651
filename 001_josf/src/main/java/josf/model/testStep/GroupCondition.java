/*
 * Public-field condition of a TestStepGroup; condition is an untyped Object and maxLoop is kept as
 * a string.
 */
package josf.model.testStep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
@SuppressWarnings("unused")
public class GroupCondition {
    public Object condition;
    public GroupConditionType conditionType;
    public String maxLoop;
    public boolean stopAfterFail;
    public boolean isTracking;
    public TrackingGroup[] listOfIterations;
    public ElseClause elseClause;

}
