package actions.verify;

import actions.ActionOperator;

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
import josf.test.ApplicationUnderTestException;
import josf.util.PathParser;

import org.xml.sax.SAXException;

/**
 * Action that verifies the count of nodes, by a give JsonPath or xPath.<p>
 *
 * <b>Pass:</b> given condition matches the calculated counted nodes.<br>
 * <b>Fail:</b> given condition does not matche the calculated counted nodes.<br>
 * <b>Error:</b> unsupported content, the nodes are not available, or the extracted node 
 * value cannot be converted to numerical type.
 *
 */
@JosfAction(name = "Verify node count", 
actionId = "api-verify-node-count", 
description = "Verifies the count of nodes, by the given xPath or JsonPath", 
category = "1. Common", 
actionPack = "API call actions",
subActions = {
    @JosfSubAction(name = "Verify node count on response", 
    subActionId = "api-verify-node-count-on-response", 
    description = "Perform the test on the incomming response"),
    @JosfSubAction(name = "Verify node count on request", 
    subActionId = "api-verify-node-count-on-request", 
    description = "Perform the test on the outgoing request")
}, version = 2
)
public class VerifyNodeCount extends ApiAction {
    
    /**
    * Main method to be called with the decision steps at the implementation specially written in
    * the steps inside this method
    */
    @Override
    public BaseAction execute() {

        // Starts as INFO so an unexpected exception the catches below miss still leaves a result
        // set.
        setResult(Status.INFO, "");
        String objectPath =  null;
        Integer actual = null;
        
        try {
            
            if (getObject().getObjectStrategy() == null) {
                throw new IllegalArgumentException("Object location strategy has not been set");
            }
            objectPath = getObject().getObjectStrategy().toString();
            String subAction = getSubActionId();
            // An empty or null sub-action id counts as the response variant, so steps created
            // without a sub-action check the response.
            boolean onResponse = ("api-verify-node-count-on-response".equals(subAction) || "".equals(subAction) || null == subAction) ? true : false;
            
            // Get body from Response or Request depending on subaction
            Body body = null;
            if (getAUT() != null) {
                // When the response variant is chosen but no response exists, this falls through
                // to the sent request instead of failing.
                if (onResponse && getAUT().response != null) {
                    body = getAUT().response.body;
                } else {
                    body = (getAUT().sentRequest != null) ? getAUT().sentRequest.body : null;
                }
            }
            
            // Covers a missing application under test, a missing response and request, and a null
            // body; all end as ERROR, not FAIL.
            if (body == null) {
                throw new IllegalArgumentException("Response/Request body has not been found");
            }
            
            if (PathParser.isJsonParsable(body)) {
                // Execute test on JSON content
                JsonArray readContext = PathParser.parseJson(objectPath, body.content);
                // An empty match is reported as ERROR, so this action never yields a count of zero
                // for JSON; the XML branch can.
                if (readContext == null || readContext.isEmpty()) {
                    throw new IllegalArgumentException(String.format("Node not found with path `%s`", objectPath));
                }
                actual = readContext.size();
            } else if (PathParser.isXmlParsable(body)) {
                // Execute test on XML content
                objectPath = "count(" + objectPath + ")";
                // Wrapping the path in count() makes the XPath return a number string, e.g. "3"
                // for three matching nodes.
                String count = PathParser.parseXml(objectPath, body.content);
                // Parse the count value into an integer
                actual = Integer.parseInt(count);
            } else {
                // Reached when the body is neither JSON nor XML, including malformed content of
                // either kind.
                throw new IllegalArgumentException(String.format("Unsupported content type or invalid body content (e.g. malformed xml/json). Please verify both and retry."));
            }
            
            // Check matching condition
            String operator = ActionOperator.getOperator(getData().toString());
            Comparable<String> expectedValue = ActionOperator.getValue(getData().toString(), operator);
            // The count is turned to text and cast back so it compares by the same rules as the
            // expected value, e.g. actual 3 against data ">2".
            ActionOperator.match(ActionOperator.cast(actual.toString()), expectedValue, operator);
            String resultMessage = "Expectation: [" + getData().toString() + "] Actual: [" + actual.toString() + "]";
            setResult(Status.PASS, resultMessage); // Action results
            
        } catch(AssertionError error){
            // ActionOperator.match signals a mismatch by throwing AssertionError, which maps to
            // FAIL, not ERROR.
            setResult(Status.FAIL, error.getMessage()); // Action results
        } catch(ApplicationUnderTestException | 
                IllegalArgumentException |
                InvalidPathException | 
                IOException | 
                ParserConfigurationException | 
                SAXException | 
                XPathExpressionException e) {
            // Setup and parse problems map to ERROR so they stay apart from a real count mismatch.
            setResult(Status.ERROR, e.getMessage()); // Action results
        }

        return this;
    }
    
}
