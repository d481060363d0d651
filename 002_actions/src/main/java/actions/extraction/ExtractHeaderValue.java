/*
 * Copies the value of a named header from the last API response into a context buffer. The data
 * field has the form "bufferName=headerName". The header name matches case-insensitively and the
 * first match wins. Double quotes are stripped from the value, and any failure becomes FAIL.
 */
package actions.extraction;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.model.apiModelling.components.Header;

@JosfAction(
    name = "Extract header from response",
    actionId = "api-extract-header-from-response",
    description = "Set a buffer value based on the given header key on the received response.",
    category = "1. Common",
    actionPack = "API call actions",
    version=2
)
public class ExtractHeaderValue extends ApiAction {

    @Override
    public BaseAction execute() {
    	setResult(Status.INFO, "");
        try {
            String testData = getData().toString();
            // The limit of 2 splits on the first '=' only, so "tok=X-Auth=1" gives buffer "tok"
            // and header "X-Auth=1". Data without '=' makes the index 1 lookup below throw, which
            // is caught as FAIL.
            String bufferName = testData.split("=", 2)[0];
            String targetHeader = testData.split("=", 2)[1];

            Header foundHeader = getAUT().response.headers.stream()
                    .filter(header -> header != null && header.key.equalsIgnoreCase(targetHeader))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                    		String.format(
                    				"Header `%s` not found in response headers", targetHeader)));
            // Removes every double quote, not only surrounding ones, so "\"abc\"" is stored as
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
