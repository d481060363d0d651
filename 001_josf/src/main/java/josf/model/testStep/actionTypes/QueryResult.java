/*
 * Holds a query's response text, its Result status and its execution time, all set through the
 * three-argument constructor.
 */
package josf.model.testStep.actionTypes;

import josf.action.ApplicationUnderTest;
import josf.action.Result;

public class QueryResult implements ApplicationUnderTest {
    String response;
    Result result;
    long executionTime;

    /**
     * Leaves response and result null and executionTime zero until the fields are assigned.
     */
    public QueryResult() {}
    public QueryResult(final String response, final Result result, final long executionTime) {
        this.response = response;
        this.result = result;
        this.executionTime = executionTime;
    }

    @Override
    public String getPath() {
        return null;
    }
    public Result getResult() {
        return this.result;
    }
    public String getResponse() {
        return this.response;
    }
    public long getExecutionTime() { return this.executionTime; }
}
