/*
 * Renders a TestStep, and recursively the steps nested in groups or page actions, as indented
 * readable text. It also offers get and post helpers that send the configured project-id header.
 * toString uses the first non-null of web action, API request, page action reference and step
 * group, looking labels up in the static Run.actionNames and Run.pages. Nesting depth is a static
 * counter shared by all instances, raised around children and lowered after them, so resetIndent
 * should start each top-level rendering.
 */
package cli.reporting;

import action.type.Run;

import config.Configuration;
import config.ConfigurationItem;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.response.Response;

import java.util.Arrays;
import java.util.Optional;

import josf.model.pageObjects.PageAction;
import josf.model.pageObjects.PageActionReference;
import josf.model.pageObjects.PageActionVariable;
import josf.model.pageObjects.PageObject;
import josf.model.testStep.TestStep;
import josf.model.testStep.TestStepGroup;

public class TestStepUtil {
    TestStep step;
    /**
     * Tab depth shared across every instance; nested output depends on addIndent and removeIndent
     * being called in matching pairs around the child steps.
     */
    private static int indent = 0;

    public static void resetIndent(){
        indent = 0;
    }

    public TestStepUtil(TestStep step) {
        this.step = step;

        // Each construction overwrites RestAssured's global base URI with the configured JOSF URI,
        // which affects every later RestAssured call in the process.
        RestAssured.baseURI = Configuration.get(ConfigurationItem.JOSF_BASE_URI);

    }

    protected Response get(String uri){
        return RestAssured.given().header("project-id", Configuration.getProjectId()).get(uri);
    }

    protected Response post(String uri, String payload){
        return RestAssured.given().header("project-id", Configuration.getProjectId())
                .contentType(ContentType.JSON)
                .body(payload).post(uri);
    }


    @Override
    public String toString(){
        String result = "";
        try {

            if(step.webAction != null) {
                String actionName = Run.actionNames.get(step.webAction.actionId);
                // The last field shows the step message only once a result has been set; the test
                // data is printed as given.
                result = getIndent() + String.format("[%s] `%s` - `%s` - `%s`: `%s`", step.result, actionName, getObject(), step.webAction.testdata.data, step.result != null && step.message != null ? step.message : "");
            }
            else if (step.apiAction != null){
                String title = step.apiAction.requestId;

                // A user description, when present, replaces the request id as the label.
                if(step.apiAction.getUserDescription() != null){
                     title = step.apiAction.getUserDescription();
                }

                result = getIndent() + String.format("API Request: `%s`", title);
            }
            else if(step.pageActionReference != null){
                result = pageActionReferenceToString(step.pageActionReference, step);
            }
            else if(step.testStepGroup != null){

                result = groupToString(step.testStepGroup);

            }
        }
        catch (Throwable ignore){
            ignore.printStackTrace();
        }

        return result;
    }

    private static void addIndent(){
        indent++;
    }
    private static void removeIndent(){
        indent--;
    }

    private PageObject getPageObject(String pageObjectId) {

        return Run.pages.stream()
                .flatMap(page -> page.getObjectList().stream())
                .filter(pageObject -> pageObject.getId().equals(pageObjectId))
                .findFirst().orElseThrow();
    }

    private PageAction getPageAction(String pageActionId) {

        return Run.pages.stream()
                .flatMap(page -> page.getActionList().stream())
                .filter(pageAction -> pageAction.getId().equals(pageActionId))
                .findFirst().orElseThrow();
    }

    private String getObject() {
        // Objects referenced from a page show that page object's title; any other object type
        // shows its raw object string.
        if(step.webAction.object.type.equals("pageObjectReference")){
            String objectId = step.webAction.object.pageObjectReference.getObjectId();

            try {
                return getPageObject(objectId).getTitle();

            }
            catch (Exception notFound){
                return "page-object-id: " + objectId;
            }

        }
        else{
            return step.webAction.object.object;

        }
    }

    private String groupToString(TestStepGroup group) {
        StringBuilder builder = new StringBuilder();

        // Example: a group inside a group puts the outer header at depth 0, the inner header at 1
        // and the inner steps at 2, and each end line sits at its header's depth.
        builder.append(getIndent() + String.format("[Group] : %s", group.groupName) + "\n");
        addIndent();
        Arrays.stream(group.testSteps).forEach(s -> builder.append(String.format("%s\n", new TestStepUtil(s).toString())));
        removeIndent();
        builder.append(getIndent() + String.format("[End of group] : %s", group.groupName));

        return builder.toString();
    }

    /**
     * The header label comes from the user description, else from the looked-up page action title,
     * else from the bare action id. The closing line reuses actionTitle, so there a looked-up
     * title appears with the prefix "Title: ".
     */
    private String pageActionReferenceToString(PageActionReference ref, TestStep parent){
        StringBuilder builder = new StringBuilder();
        String actionTitle = "";


        if(ref.getUserDescription() != null){
            actionTitle = ref.getUserDescription();

            builder.append(getIndent() + String.format("[Page action] %s %s: %s",(parent.result != null ? "[result " + parent.result + "]" : ""), actionTitle, parent.message != null ? parent.message : "") + "\n");

        }
        else{

            try {
                PageAction action = getPageAction(ref.getPageActionId());
                actionTitle = "Title: " + action.getTitle();

                builder.append(getIndent() + String.format("[Page action] %s %s: %s",(parent.result != null ? "[result " + parent.result + "]" : ""), action.getTitle(), parent.message != null ? parent.message : "") + "\n");

                // Variables are listed only when the page action was looked up. Each is named by
                // matching its id against the page action's variable list, and ids with no match
                // are skipped.
                if (ref.getVariables() != null) {

                    ref.getVariables().forEach(v -> {
                        Optional<PageActionVariable> optionalPageActionVariable = action.getVariableList().stream().filter(vr -> vr.getId().equals(v.getId())).findFirst();

                        if (optionalPageActionVariable.isPresent()) {
                            String varName = optionalPageActionVariable.get().getName();
                            builder.append(getIndent() + String.format("variable `%s` set as `%s`", varName, v.getValue()) + "\n");
                        }
                    });
                }



            }
            catch (Exception notFound){
                actionTitle = "action ID: " + ref.getPageActionId();

                builder.append(getIndent() + String.format("[Page action] %s %s: %s",(parent.result != null ? "[result " + parent.result + "]" : ""), actionTitle, parent.message != null ? parent.message : "") + "\n");

            }
        }


        // The steps the page action actually ran are rendered one level deeper, each through its
        // own TestStepUtil.
        if(ref.getRanSteps() != null) {
            addIndent();
            ref.getRanSteps().forEach(s -> builder.append(new TestStepUtil(s).toString() + "\n"));
            removeIndent();
        }

        builder.append(getIndent() + String.format("[End of page action] %s", actionTitle));

        return builder.toString();

    }

    private String getIndent() {
        StringBuilder indentation = new StringBuilder("");
        for (int i = 0; i < indent; i++ ) {
            indentation.append("\t");
        }
        return indentation.toString();
    }
}
