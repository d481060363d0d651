/*
 * Reads one cell from the last database query result held in the context and stores it in a buffer
 * named by the data field. The column comes from the object field. The stored query response is
 * parsed as a JSON array of row objects. The sub-action picks the row: first, last, random, or a
 * 1-based row from the "Select row" option. A missing column, an empty table or an out-of-range
 * row is thrown and turned into FAIL, while UnsupportedOperationException becomes ERROR.
 */
package actions.extraction;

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

@JosfAction(name = "Extract datacell", description = "Set a buffer value from a given selected row or space."
		+ "\nDiscarding the object field will set the entire response to the given buffer name as value."
		, actionPack = "Database actions",
		category = "1. Common",
		actionId = "db-extract-datacell"
		, subActions = {
				@JosfSubAction (
						name = "Extract first row",
						subActionId = "db-extract-first-row",
						description = "Extracts value given by first row and column name.",
						dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"),
						objectFieldOptions = @JosfObjectFieldOptions(label = "Column name")
						),
				@JosfSubAction (
						name = "Extract last row",
						subActionId = "db-extract-last-row",
						description = "Extracts value given by last row and column name.",
						dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"),
						objectFieldOptions = @JosfObjectFieldOptions(label = "Column name")
						),
				@JosfSubAction (
						name = "Extract random row",
						subActionId = "db-extract-random-row",
						description = "Extracts value given by random row and given column name.",
						dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"),
						objectFieldOptions = @JosfObjectFieldOptions(label = "Column name")
						),
				@JosfSubAction (
						name = "Extract selected row",
						subActionId = "db-extract-selected-row",
						description = "Extracts value given by given row and column name.",
						options = @JosfActionOption (
								name = "Select row",
								type = Integer.class,
								description = "This is the place to give the row.",
								initialValue = "1"
								),
						dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"),
						objectFieldOptions = @JosfObjectFieldOptions(label = "Column name")
						),
		}
		, version =2)
public class ExtractDatacell extends DatabaseAction {

	public BaseAction execute() {
		setResult(Status.INFO, "");
		// A null object or a null column name both collapse to "", which the check below rejects
		// with "Please provide a correct column name."
		String column = getObject() != null ? getObject().getColumnName() != null ? getObject().getColumnName() : "" : "";
		Object bufferValue;

		try {
			//Throw an exception saying that the column name is incorrect.
			if (column != null && !column.isEmpty()) {
					QueryResult responseTable = getContext().getQueryResponse();
					// A null result, a null response string or an empty response string all go to
					// the else branch and fail with "Table is empty."
					if (responseTable != null && responseTable.getResponse() != null && !responseTable.getResponse().isEmpty()) {
							JsonArray rawTable = new JsonArray(responseTable.getResponse());
							// Text such as "[]" parses without error but is still rejected as
							// empty here.
							if (rawTable.isEmpty()) {
									throw new ApplicationUnderTestException("Table is empty.");
							}

							int optionNumber;
							int rowNumber = 0;
							JsonObject object;
							switch (this.getSubActionId().toLowerCase()) {
									case "db-extract-first-row":
											rowNumber = 0;
											object = rawTable.getJsonObject(rowNumber);
											// JsonObject.getValue returns null for an absent key,
											// so a column name missing from the row stores null
											// rather than failing.
											bufferValue = object.getValue(column);
											break;

									case "db-extract-last-row":
											// Last index is size minus one; for a 3-row table that
											// is index 2.
											rowNumber = rawTable.getList().size() - 1;
											object = rawTable.getJsonObject(rowNumber);
											bufferValue = object.getValue(column);
											break;

									case "db-extract-selected-row":
											// The assignment unboxes the option, so a null value throws
											// a NullPointerException that none of the catch blocks
											// handle.
											optionNumber = getOption("Select row", Integer.class);
											// The pre-decrement turns the 1-based option into a
											// 0-based index. Option 1 becomes 0, option 0 becomes
											// -1 and is rejected. With 3 rows, option 4 becomes 3,
											// which exceeds 2 and is rejected below.
											if (--optionNumber < 0) {
													throw new IllegalArgumentException("Tables only support rows from number 1.");
											}
											if (optionNumber > rawTable.size() - 1) {
													throw new IllegalArgumentException("Please provide a row number that exists in table.");
											}
											rowNumber = optionNumber;
											object = rawTable.getJsonObject(rowNumber);
											bufferValue = object.getValue(column);
											break;

									case "db-extract-random-row":
											Random random = new Random();
											// nextInt(size) returns 0 to size minus one, and the
											// earlier empty check keeps size at least 1.
											rowNumber = random.nextInt(rawTable.getList().size());
											object = rawTable.getJsonObject(rowNumber);
											bufferValue = object.getValue(column);
											break;
									// Any other sub-action id behaves like first row.
									default:
											rowNumber = 0;
											object = rawTable.getJsonObject(rowNumber);
											bufferValue = object.getValue(column);
											break;
							}

							getContext().addBuffer(getData().toString(), bufferValue);
							setResult(Status.INFO, String.format("Set `%s` to with value `%s`", getData().toString(), bufferValue));

					} else {
							throw new ApplicationUnderTestException("Table is empty.");
					}
			} else {
					throw new IllegalArgumentException("Please provide a correct column name.");
			}
		} catch (UnsupportedOperationException e){
				setResult(Status.ERROR, e.getMessage());
		} catch (ApplicationUnderTestException | IllegalArgumentException e) {
				setResult(Status.FAIL, e.getMessage());
		}

		return this;
	}
}
