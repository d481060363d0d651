/*
 * Copies the value of one header of the sent request into a buffer, reading both names from data
 * of the form "bufferName=headerName".
 */
package actions.extraction;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.model.apiModelling.components.Header;

@JosfAction(name = "Extract header from request", actionId = "api-extract-header-from-request", description = "Set a buffer value based on the given header key on the sent request.", category = "1. Common", actionPack = "API call actions", version = 2)
public class ExtractRequestHeaderValue extends ApiAction {
	@Override
	public BaseAction execute() {
		setResult(Status.INFO, "");

		try {
			String testData = getData().toString();
			// Set the buffer name always from testStepInput
			String bufferName = testData.split("=", 2)[0];
			// The limit of 2 keeps any further "=" inside the header name; data with no "=" makes
			// this index throw, which the catch turns into FAIL.
			String targetHeader = testData.split("=", 2)[1];
			// Keys match ignoring case, null entries are skipped and the first match wins.
			Header foundHeader = getAUT().sentRequest.headers.stream()
					.filter(x -> x != null && x.key.equalsIgnoreCase(targetHeader)).findFirst().orElseThrow(
							() -> new IllegalArgumentException(
									String.format("Header `%s` not found in response headers", targetHeader)));
			// Double quotes are stripped, so a value sent as "abc" with its quotes is stored as
			// abc.
			String headerValue = foundHeader.value.replaceAll("\"", "");
			getContext().addBuffer(bufferName, headerValue);
			setResult(Status.INFO, String.format("Set `%s` to value `%s`", bufferName, headerValue));
		} catch (Throwable e) {
			setResult(Status.FAIL, e.getMessage());
		}

		return this;
	}
}
