/*
 * Public-field test step holding one of several action kinds or a nested TestStepGroup, plus run
 * result fields; Jackson skips unknown properties. toString checks webAction, apiAction,
 * pageActionReference and databaseAction in that order and summarizes the first non-null one,
 * recursing through a page action's ran steps.
 */
package josf.model.testStep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import josf.model.datadriven.DataSheetReference;
import josf.model.pageObjects.PageActionReference;
import josf.model.testStep.actionTypes.ApiStep;
import josf.model.testStep.actionTypes.DatabaseStep;
import josf.model.testStep.actionTypes.WebStep;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class TestStep {

    public String version;
    public String result;
    public String message;
    public long executionTimeMs;
    public String executionTimestamp;

    public DatabaseStep databaseAction;
    public WebStep webAction;


    public ApiStep apiAction;
    public PageActionReference pageActionReference;
    public DataSheetReference dataSheetReference;
    public TestStepGroup testStepGroup;
    public String contextId;

    public boolean hasBreakpoint;
    public boolean isDisabled;

    /**
     * Any Throwable while formatting yields "", as does a step with none of the four actions; a
     * web step's message shows only when result is also non-null.
     */
    @Override
    public String toString() {
        try {
            return webAction != null
                    ? String.format("`%s` - `%s` - `%s`: `%s`", webAction.actionId, getObject(), getData(), result != null && message != null ? message : "")
                    : apiAction != null ? String.format("Request with ID `%s`", apiAction.requestId)
                    : pageActionReference != null ? pageActionReferenceToString(pageActionReference, this)
                    : databaseAction != null ? databaseAction.queryId
                    : "";
        }catch (Throwable ignore) {
            return "";
        }

    }

    /**
     * Throws if object or its type is null; toString catches that and returns "".
     */
    private String getObject() {
        if(webAction.object.type.equals("pageObjectReference"))
            return  "";
        return webAction.object.object;
    }

    private String getData() {
        if (webAction != null && webAction.testdata != null) {
            // Password-typed data prints as ****** instead of its value.
            if (webAction.testdata.type != null && webAction.testdata.type.equals("password")) {
                return "******";
            }
            return webAction.testdata.data;
        }
        return "";
    }

    private String pageActionReferenceToString(PageActionReference ref, TestStep parent) {
        // Joins the ran steps' summaries with no separator; with none, it falls back to the page
        // action id.
        if (ref.getRanSteps().size() > 0) {
            StringBuffer builder = new StringBuffer();
            ref.getRanSteps().forEach(s -> builder.append(s.toString()));
            return builder.toString();
        }
        return ref.getPageActionId();
    }
}
