package actions.verify;

import actions.ActionOperator;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Random;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.database.DatabaseAction;
import josf.model.testStep.actionTypes.QueryResult;
import josf.test.ApplicationUnderTestException;

/**
 * The VerifyDataCell class extends the DatabaseAction class and its purpose is to verify the value of a specific
 * column cell in a database table.
 */
@JosfAction(name = "Verify datacell", description = "You can use the following operators '=, >, <, =>, =<, != or ~'. Omit the operator to verify the exact match (equals the '=' operator)", actionPack = "Database actions", category = "1. Common", actionId = "db-verify-datacell", subActions = {
		@JosfSubAction(name = "Verify first row", subActionId = "db-verify-first-row", description = "Verifies expected value by first row and column name.", dataFieldOptions = @JosfDataFieldOptions(label = "Expected value"), objectFieldOptions = @JosfObjectFieldOptions(label = "Column name")),
		@JosfSubAction(name = "Verify last row", subActionId = "db-verify-last-row", description = "Verifies expected value by last row and column name.", dataFieldOptions = @JosfDataFieldOptions(label = "Expected value"), objectFieldOptions = @JosfObjectFieldOptions(label = "Column name")),
		@JosfSubAction(name = "Verify random row", subActionId = "db-verify-random-row", description = "Verifies expected value by random row and given column name.", dataFieldOptions = @JosfDataFieldOptions(label = "Expected value"), objectFieldOptions = @JosfObjectFieldOptions(label = "Column name")),
		@JosfSubAction(name = "Verify selected row", subActionId = "db-verify-selected-row", description = "Verifies expected value by given row and column name.", options = @JosfActionOption(name = "Select number", type = Integer.class, description = "This is the place to give the row.", initialValue = "1"), dataFieldOptions = @JosfDataFieldOptions(label = "Expected value"), objectFieldOptions = @JosfObjectFieldOptions(label = "Column name")) }, version = 2)
public class VerifyDataCell extends DatabaseAction {

	@Override
	public BaseAction execute() {
		setResult(Status.INFO, "");

		// Set object details
		String column = getObject() != null ? getObject().getColumnName() != null ? getObject().getColumnName() : ""
				: "";

		try {
			if (column != null && !column.isEmpty()) {
				QueryResult responseTable = getContext().getQueryResponse();
				if (responseTable == null) {
					throw new ApplicationUnderTestException("Table is empty.");
				}
				// build json array from table response
				JsonArray rawTable = new JsonArray(responseTable.getResponse());
				// make sure the table has a least 1 row
				if (rawTable.isEmpty()) {
					throw new ApplicationUnderTestException("Table is empty.");
				}

				// check sub actions
				int rowNumber = 0;
				Object bufferValue;
				// The sub action id is lowercased, so the case labels must stay lower case.
				switch (getSubActionId().toLowerCase()) {
				// if sub action is verify first row
				case "db-verify-first-row":
					rowNumber = 0;
					JsonObject object = rawTable.getJsonObject(rowNumber);
					bufferValue = object.getValue(column);
					break;
				// if sub action is verify last row
				case "db-verify-last-row":
					// The empty check above guarantees the last index is at least 0.
					rowNumber = (rawTable.getList().size() - 1);
					object = rawTable.getJsonObject(rowNumber);
					bufferValue = object.getValue(column);
					break;
				// if sub action is verify selected row
				case "db-verify-selected-row":
					int optionNumber = getOption("Select number", Integer.class);
					// if given row from option is below 1
					if ((--optionNumber) < 0) {
						throw new IllegalArgumentException("Tables only support rows from number 1.");
					}
					// if given row from option is higher than what the actual table contains
					if (optionNumber > (rawTable.size() - 1)) {
						throw new IllegalArgumentException("Please provide a row number that exists in table.");
					}

					// get the actual row
					rowNumber = optionNumber;
					object = rawTable.getJsonObject(rowNumber);
					bufferValue = object.getValue(column);

					break;
				// if sub action is verify random row
				case "db-verify-random-row":
					// generate a number till last row
					Random rand = new Random();
					// nextInt(size) yields 0 to size minus 1, always a valid row because the table
					// is not empty.
					rowNumber = rand.nextInt(rawTable.getList().size());
					object = rawTable.getJsonObject(rowNumber);
					bufferValue = object.getValue(column);
					break;
				// by default, verify the first row
				default:
					rowNumber = 0;
					object = rawTable.getJsonObject(rowNumber);
					bufferValue = object.getValue(column);
					break;
				}

				if (bufferValue == null) {
					throw new ApplicationUnderTestException("Column [" + column + "] has no value in row " + (rowNumber + 1) + ".");
				}

				// do the verification
				String operator = ActionOperator.getOperator(getData().toString());
				// The operator prefix is split from the data, and an omitted operator means an
				// exact match.
				Comparable expectedValue = ActionOperator.getValue(getData().toString(), operator);
				// A mismatch surfaces as an AssertionError, caught below as FAIL.
				ActionOperator.match(ActionOperator.cast(bufferValue.toString()), expectedValue, operator);

				// Set correct end message and result
				String resultMessage = "Expectation: [" + getData().toString() + "] Actual: ["
						+ bufferValue.toString() + "]";
				setResult(Status.PASS, resultMessage);
				return this;
			} else {
				throw new IllegalArgumentException("Please provide a correct column name.");
			}
		} catch (AssertionError fail) {
			// the match failed
			setResult(Status.FAIL, fail.getMessage());
			return this;
		} catch (ApplicationUnderTestException | IllegalArgumentException e) {
			setResult(Status.ERROR, e.getMessage());
			return this;
		}
	}
}
