/*
 * Stores the number of rows in the last database query result in the buffer named by the data
 * field. The stored query response is parsed as a JSON array whose size is the row count, saved as
 * a string. Every failure ends as ERROR rather than FAIL.
 */
package actions.extraction;

import io.vertx.core.json.JsonArray;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.database.DatabaseAction;
import josf.model.testStep.actionTypes.QueryResult;
import josf.test.ApplicationUnderTestException;

@JosfAction(name = "Extract row count", actionId = "db-extract-row-count", subActions = {}, description = "Verifies the count of rows, by the given query", category = "1. Common", actionPack = "Database actions", version = 2)
public class ExtractRowCount extends DatabaseAction {

	@Override
	public BaseAction execute() {
		setResult(Status.INFO, "");

		Integer actual = null;

		try {
			// Validate real table response
			QueryResult responseTable = getContext().getQueryResponse();
			// A query with no response data is reported as "Table is empty." through the outer
			// catch, while an empty array still counts as zero rows.
			if (responseTable.getResponse() == null) {
				throw new ApplicationUnderTestException("Table is empty.");
			}
			// build json array from table response
			JsonArray rawTable = new JsonArray(responseTable.getResponse());

			// do the verification
			try {

				actual = rawTable.size();
				String realSize = "0";
				if (actual == 0) {
					realSize = "0";
				} else {
					realSize = Integer.toString(actual);
				}
				// The count is buffered as text, e.g. three rows store "3" and an empty table
				// stores "0".
				getContext().addBuffer(getData().toString(), realSize);
				setResult(Status.INFO, String.format("Set `%s` to with value `%s`", getData().toString(), realSize));
				return this;

			}

			catch (Exception e) {
				setResult(Status.ERROR, e.getMessage() + "Extracting row count has failed: " + e.toString()
						+ e.getCause().getStackTrace().toString());
				return this;

			}

		} catch (Exception e) {
			// default catch for everything else
			setResult(Status.ERROR, e.getMessage());
			return this;
		}

	}
}
