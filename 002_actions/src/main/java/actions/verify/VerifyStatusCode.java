package actions.verify;

import actions.ActionOperator;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.test.ApplicationUnderTestException;
import josf.util.Logger;

/**
 * Action that verifies that the response status code has an exact match or it 
 * passes with the supported operators against a given value.
 * 
 * <b>Pass:</b> when the given condition matches the value of status code.<br>
 * <b>Fail:</b> when the given condition does not match the value of status code.<br>
 * <b>Error:</b> error while parsing the status code or a test setting exception (e.g. context).<br>
 * 
 */
@JosfAction(name = "Verify status code", 
actionId = "api-verify-status-code", 
description = "You can use the following operators '=, >, <, =>, =< or !='. Omit the operator to verify the exact match (equals the '=' operator)",
category = "1. Common", 
actionPack = "API call actions",
version = 2
)
public class VerifyStatusCode extends ApiAction {

    /**
     * Main method to be called with the decision steps at the implementation specially written in
     * the steps inside this method
     */
    @Override
    public BaseAction execute() {

        // No INFO default is set here, unlike most actions in this package.
        int actualResponseCode = 0;
        
        try{
          // Get the last status code from last request
          actualResponseCode = getAUT().response.statusCode;
        }catch(ApplicationUnderTestException e){
          Logger.getLogger(VerifyStatusCode.class).error("Error getting the API response", e);
          setResult(Status.ERROR, "Error getting the API response: " + e.getMessage());
          return this;
        }

        try {
            String operator = ActionOperator.getOperator(getData().toString());
            Comparable expectedValue = ActionOperator.getValue(getData().toString(), operator);
            // The code is compared as an int, e.g. 404 against data ">=400".
            ActionOperator.match(actualResponseCode, expectedValue, operator); // comparing
            String resultMessage = "Expectation: [" + getData().toString() + "] Actual: [" + actualResponseCode + "]";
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
