/*
 * Names a database step by database id and query id, with the variable references it uses and a
 * slot for its QueryResult.
 */
package josf.model.testStep.actionTypes;

import java.util.List;

import josf.model.pageObjects.PageActionVariableReference;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds a database query/statement definition
 */
public class DatabaseStep {
    public String databaseId;
    public String queryId;
    @Getter @Setter
    private List<PageActionVariableReference> variables;
    public QueryResult queryResult;
}
