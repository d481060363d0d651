package actions.verify;

import actions.ActionOperator;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.database.DatabaseAction;
import josf.test.ApplicationUnderTestException;
import josf.util.Logger;

/**
 * Action that verifies the execution time of the last query against the given value,
 * either exactly or with one of the supported operators.
 */
@JosfAction(name = "Verify query response time", 
actionId = "db-verify-query-response-time", 
subActions = {},
description = "Verifies with exact value or >, <, =>, =< than given value.",
category = "1. Common", 
actionPack = "Database actions",
version = 2
)
public class VerifyQueryResponseTime extends DatabaseAction{
  
  /**
   * Compares the execution time of the last query with the expected value.
   */
    @Override
    public BaseAction execute() {

        // Default result, kept only if something escapes the catches below.
        setResult(Status.INFO, ""); //Setup the default result.
        long actualResponseTime = 0;

        try {
            // Get the execution time of the last query
            actualResponseTime = getContext().getQueryResponse().getExecutionTime();
        } catch (ApplicationUnderTestException e) {
            Logger.getLogger(VerifyQueryResponseTime.class).error("Error getting the API response", e);
            setResult(Status.ERROR, "Error getting the query response time: " + e.getMessage());
            return this;
        }

        try {
            String operator = ActionOperator.getOperator(getData().toString());
            Comparable expectedValue = ActionOperator.getValue(getData().toString(), operator);
            // The time is compared as a long, e.g. 120 against data "<500".
            ActionOperator.match(actualResponseTime, expectedValue, operator); // comparing
            String resultMessage = "Expectation: [" + getData().toString() + "] Actual: [" + actualResponseTime + "]";
            setResult(Status.PASS, resultMessage); // Action results
        } catch (AssertionError fail) {
            setResult(Status.FAIL, fail.getMessage()); // Action results
        } catch (NumberFormatException error) {
            // Data that cannot be read as a number becomes ERROR rather than FAIL.
            setResult(Status.ERROR, error.getMessage());
        }
        
        
        return this;
    }
    
}
