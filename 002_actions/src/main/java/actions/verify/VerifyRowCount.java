package actions.verify;

import actions.ActionOperator;

import io.vertx.core.json.JsonArray;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.database.DatabaseAction;
import josf.model.testStep.actionTypes.QueryResult;
import josf.test.ApplicationUnderTestException;

/**
 * Action that verifies the number of rows returned by the last query against the given value,
 * either exactly or with one of the supported operators.
 */
@JosfAction(name = "Verify row count", 
actionId = "db-verify-row-count", 
subActions = {},
description = "Verifies the count of rows, by the given query",
category = "1. Common", 
actionPack = "Database actions",
version = 2
)
public class VerifyRowCount extends DatabaseAction {
  
  /**
   * Compares the row count of the last query response with the expected value.
   */
    @Override
    
    public BaseAction execute() {

        // Default result, kept only if something escapes the catches below.
        setResult(Status.INFO, ""); //Setup the default result.
        
        Integer actual = null;
        
        try{
          QueryResult responseTable = getContext().getQueryResponse();          
          // A null response means no result set; zero rows with a response still counts as 0.
          if(responseTable.getResponse() == null){
            throw new ApplicationUnderTestException ("Table is empty.");
          }          
          JsonArray rawTable = new JsonArray (responseTable.getResponse());         
          try {
              // The count is the number of top-level entries, e.g. 4 rows gives 4.
              actual = rawTable.size();
              
              // Both branches produce the decimal text of the count, e.g. 0 gives "0".
              String realSize = "0";
              
              if(actual == 0){
                realSize = "0";
              }else{
                realSize = Integer.toString(actual);

              }
              
              
              String operator = ActionOperator.getOperator(getData().toString());
              Comparable expectedValue = ActionOperator.getValue(getData().toString(), operator);
              // The count is compared as a number, so "10" is greater than "9".
              ActionOperator.match(ActionOperator.cast(realSize), expectedValue, operator); // comparing
              String resultMessage = "Expectation: [" + getData().toString() + "] Actual: [" + realSize + "]";
              setResult(Status.PASS, resultMessage); // Action results
          } catch (AssertionError fail) {
              setResult(Status.FAIL, fail.getMessage()); // Action results
          } catch (NumberFormatException error) {
              setResult(Status.ERROR, error.getMessage());
          }
        }catch(Exception e){
            // Any other failure, such as no query response, is reported as ERROR with its message.
            setResult(Status.ERROR, e.getMessage());
        }
        return this;
    }
    
}
