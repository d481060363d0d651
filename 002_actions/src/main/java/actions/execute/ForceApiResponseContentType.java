/*
 * Overwrites the content type recorded on the last API response body with the value from the data
 * field, so later steps that read that body see the new type. If reading the response throws
 * ApplicationUnderTestException, the result is ERROR and the exception is logged.
 */
package actions.execute;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.test.ApplicationUnderTestException;
import josf.util.Logger;

@JosfAction(name = "Set content-type on API response", 
        actionId = "api-set-content-type-on-response", 
        description = "Sets the content-type of the last API response to the given content-type.", 
        category = "1. Common", 
        actionPack = "API call actions", 
        version =2)
public class ForceApiResponseContentType extends ApiAction {
    @Override
    public BaseAction execute() {
            try {
                    // The old value is read first only so the result message can show both types.
                    String originalContentType = getAUT().response.body.contentType;
                    String newContentType = getData().toString();
                    getAUT().response.body.contentType = newContentType;
                    setResult(Status.INFO, String.format("Changed content-type to '%s'. (was '%s')", newContentType, originalContentType));
            } catch (ApplicationUnderTestException e) {
                    setResult(Status.ERROR, "There is no API Response present");
                    Logger.getLogger(ForceApiResponseContentType.class).error("Error getting the API response", e);
            }
            return this;
    }
}
