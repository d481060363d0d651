package actions.verify;

import actions.ActionOperator;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.test.ApplicationUnderTestException;
import josf.util.Logger;

/**
 * Action that verifies the response time of the last API call against the given value,
 * either exactly or with one of the supported operators.
 */
@JosfAction(name = "Verify response time", 
actionId = "api-verify-response-time", 
description = "You can use the following operators '=, >, <, =>, =< or !='. Omit the operator to verify the exact match (equals the '=' operator)",
category = "1. Common", 
actionPack = "API call actions",
version = 2
)
public class VerifyResponseTime extends ApiAction {
  
  /**
   * Compares the response time of the last response with the expected value.
   */
    @Override
    public BaseAction execute() {

        // No INFO default is set here, unlike the other actions, so a step with no result keeps
        // its prior state.
        long actualResponseTime = 0;
        try{
          // Get the last time from last request
          actualResponseTime = getAUT().response.timeMs;
        } catch(ApplicationUnderTestException e){
          Logger.getLogger(VerifyResponseTime.class).error("Error getting the API response", e);
          setResult(Status.ERROR, "Error getting the API response: " + e.getMessage());
          return this;
        }
        
        try {
            String operator = ActionOperator.getOperator(getData().toString());
            Comparable expectedValue = ActionOperator.getValue(getData().toString(), operator);
            // The time is compared as a long, e.g. 230 against data "<1000".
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
