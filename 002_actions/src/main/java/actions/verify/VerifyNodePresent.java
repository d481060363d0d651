package actions.verify;

import com.jayway.jsonpath.InvalidPathException;

import io.vertx.core.json.JsonArray;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.model.apiModelling.components.Body;
import josf.object.strategy.ObjectStrategy;
import josf.object.strategy.WebObjectStrategy;
import josf.test.ApplicationUnderTestException;
import josf.util.PathParser;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.xml.sax.SAXException;

/**
 * Action that verifies that a node is available in the body.
 * 
 * <b>Pass:</b> when the path is correct and the node is available in the body.<br>
 * <b>Fail:</b> when the expected node is not present in the body.<br>
 * <b>Error:</b>  the path does not exists or there is no content type to parse.<br>
 * 
 */
@JosfAction(name = "Verify node present", 
    actionId = "api-verify-node-present", 
    description = "Verify whether a node is present in the last json or xml response", 
    category = "1. Common", 
    actionPack = "API call actions",
    subActions = {
        @JosfSubAction(name = "Verify node present on response",
        subActionId = "api-verify-node-present-on-response",
        description = "Perform the test on the incomming response"),
        @JosfSubAction(name = "Verify node present on request", 
        subActionId = "api-verify-node-present-on-request", 
        description = "Perform the test on the outgoing request")
    }, 
    version = 2
)
public class VerifyNodePresent extends ApiAction {

    /**
     * Main method to be called with the decision steps at the implementation specially written in
     * the steps inside this method
     */
    @Override
    public BaseAction execute() {

        // Default result, kept only if something escapes the catches below.
        setResult(Status.INFO, ""); //Setup the default result.
        
        try {
            
            String subAction = getSubActionId();
            // An empty or null sub-action id defaults to checking the response.
            boolean onResponse = ("api-verify-node-present-on-response".equals(subAction) || "".equals(subAction) || null == subAction) ? true : false;
            
            WebObjectStrategy objectStrategy = getObject().getObjectStrategy();
            if (objectStrategy == null) {
                // Without a location there is no path to search, so this is ERROR.
                throw new IllegalArgumentException("There must be a valid object location set in the object field");
            }
            String objectPath = ((ObjectStrategy) objectStrategy).toString();
            // A missing response or request cannot be searched, so it is reported as ERROR.
            if (onResponse ? getAUT().response == null : getAUT().sentRequest == null) {
                throw new IllegalArgumentException(onResponse ? "No response available to verify" : "No request available to verify");
            }
            Body body = (onResponse)?getAUT().response.body:getAUT().sentRequest.body;

            if (PathParser.isJsonParsable(body)) {
                // Execute test on JSON content
                JsonArray array = PathParser.parseJson(objectPath, body.content);
                // Check if we found the node
                MatcherAssert.assertThat(array.size(), Matchers.greaterThan(0));
            } else if (PathParser.isXmlParsable(body)) {
                // Execute test on XML content
                objectPath = "count(" + objectPath + ")";
                // The path is wrapped in count() so the XPath yields a number string, e.g. "2".
                String count = PathParser.parseXml(objectPath, body.content);
                // Check if we found the node
                // Parse the count value into an integer
                MatcherAssert.assertThat(Integer.parseInt(count), Matchers.greaterThan(0));
            } else {
                // Neither JSON nor XML, so presence cannot be judged.
                throw new IllegalArgumentException(String.format("Unsupported content type or invalid body content (e.g. malformed xml/json). Please verify both and retry."));
            }
            
            // For XML the message shows the count(...) form of the path, since objectPath was
            // rewritten above.
            setResult(Status.PASS, "Node found by object: " + objectPath);

        } catch (AssertionError e) {
            // A zero count from the asserts above ends up here as FAIL.
            setResult(Status.FAIL, e.getMessage());
        } catch (ApplicationUnderTestException | 
                IllegalArgumentException |
                InvalidPathException |
                IOException |
                ParserConfigurationException | 
                SAXException | 
                XPathExpressionException e) {
            // Unlike the not-present action, an invalid JsonPath is ERROR here, not a verdict.
            setResult(Status.ERROR, e.getMessage());
        }

        return this;
    }

}
