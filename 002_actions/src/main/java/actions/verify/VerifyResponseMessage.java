package actions.verify;

import actions.ActionOperator;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.database.DatabaseAction;
import josf.test.ApplicationUnderTestException;
import josf.util.Logger;

/**
 * Action that verifies the result message of the last query against the given value,
 * either exactly or with one of the supported operators.
 */
@JosfAction(name = "Verify query response message", 
actionId = "db-verify-query-response-message", 
subActions = {},
description = "You can use the following operators '=, >, <, =>, =<, != or ~'. Omit the operator to verify the exact match (equals the '=' operator)",
category = "1. Common", 
actionPack = "Database actions",
version = 2
)
public class VerifyResponseMessage extends DatabaseAction{

    /**
     * Compares the result message of the last query with the expected value.
     */
    @Override 
    public BaseAction execute() {

        // Default result, kept only if something escapes the catches below.
        setResult(Status.INFO, ""); //Setup the default result.
        String actualMessage ="";
        try {
            // Get the result message of the last query
            actualMessage = getContext().getQueryResponse().getResult().getMessage();
        } catch (ApplicationUnderTestException e) {
            // This logs under the response-time class, so entries appear under that logger name.
            Logger.getLogger(VerifyQueryResponseTime.class).error("Error getting the API response", e);
            setResult(Status.ERROR, e.getMessage());
            return this;
        }
        try {
            String operator = ActionOperator.getOperator(getData().toString());
            Comparable expectedValue = ActionOperator.getValue(getData().toString(), operator);
            // The message is compared as text; the operators follow ActionOperator's rules for
            // strings.
            ActionOperator.match(actualMessage, expectedValue, operator); // comparing
            String resultMessage = "Expectation: [" + getData().toString() + "] Actual: [" + actualMessage + "]";
            setResult(Status.PASS, resultMessage); // Action results
        } catch (AssertionError fail) {
            setResult(Status.FAIL, fail.getMessage()); // Action results
        } catch (NumberFormatException error) {
            // Data that cannot be read for the chosen operator becomes ERROR rather than FAIL.
            setResult(Status.ERROR, error.getMessage());
        }


        return this;
    }
    
}
