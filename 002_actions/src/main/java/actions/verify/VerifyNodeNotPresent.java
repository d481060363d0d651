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
 * Action that verifies that a node is not available in the body.
 * 
 * <b>Pass:</b> when the path is not correct and the node is not available in the body.<br>
 * <b>Fail:</b> when the expected node is present in the body.<br>
 * <b>Error:</b>  the path does not exists or there is no content type to parse.<br>
 * 
 */
@JosfAction(name = "Verify node not present", 
actionId = "api-verify-node-not-present", 
description = "Verify whether a node is not present in the last json or xml response", 
category = "1. Common", 
actionPack = "API call actions",
subActions = {
    @JosfSubAction(name = "Verify node not present on response",
    subActionId = "api-verify-node-not-present-on-response",
    description = "Perform the test on the incomming response"),
    @JosfSubAction(name = "Verify node not present on request", 
    subActionId = "api-verify-node-not-present-on-request", 
    description = "Perform the test on the outgoing request")
    }, 
version = 2
)
public class VerifyNodeNotPresent extends ApiAction {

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
            boolean onResponse = ("api-verify-node-not-present-on-response".equals(subAction) || "".equals(subAction) || null == subAction) ? true : false;
            
            WebObjectStrategy objectStrategy = getObject().getObjectStrategy();
            if (objectStrategy == null) {
                // Without a location there is no path to search, so this is ERROR, not a pass.
                throw new IllegalArgumentException("There must be a valid object location set in the object field");
            }
            String objectPath = ((ObjectStrategy) objectStrategy).toString();
            // A missing response or request cannot be searched, so it is reported as ERROR.
            if (onResponse ? getAUT().response == null : getAUT().sentRequest == null) {
                throw new IllegalArgumentException(onResponse ? "No response available to verify" : "No request available to verify");
            }
            Body body = (onResponse)?getAUT().response.body:getAUT().sentRequest.body;
            
            // JSON is tried before XML, so content that passes both checks is read as JSON.
            if (PathParser.isJsonParsable(body)) {
                // Execute test on JSON content
                JsonArray array = PathParser.parseJson(objectPath, body.content);
                // Check if we found the node
                MatcherAssert.assertThat(array.size(), Matchers.is(0));
            } else if (PathParser.isXmlParsable(body)) {
                // Execute test on XML content
                objectPath = "count(" + objectPath + ")";
                // The path is wrapped in count(), so a missing node yields "0" rather than an
                // error.
                String count = PathParser.parseXml(objectPath, body.content);
                // Check if we found the node
                // Parse the count value into an integer
                MatcherAssert.assertThat(Integer.parseInt(count), Matchers.is(0));
            } else {
                // Neither JSON nor XML: the node cannot be looked for, so this is ERROR rather
                // than PASS.
                throw new IllegalArgumentException(String.format("Unsupported content type or invalid body content (e.g. malformed xml/json). Please verify both and retry."));
            }

            setResult(Status.PASS, "Node not available.");

        } catch (InvalidPathException e) {
            // An invalid JsonPath is read as the node being absent, so a mistyped path passes this
            // check.
            setResult(Status.PASS, "Node not available.");
        } catch (AssertionError e) {
            // Any nonzero count from the asserts above ends up here as FAIL.
            setResult(Status.FAIL, e.getMessage());
        } catch (ApplicationUnderTestException | 
                IllegalArgumentException |
                IOException |
                ParserConfigurationException | 
                SAXException | 
                XPathExpressionException e) {
            // The body could not be read, so absence cannot be claimed.
            setResult(Status.ERROR, e.getMessage());
        }

        return this;
    }

}
