/*
 * Checks a value read from the JSON or XML body of the last response or the sent request against
 * the step's data, using an operator taken from that data. execute picks the body by sub-action
 * id, reads the node at the object's location path through PathParser, and hands actual value,
 * expected value, operator and the flexible-matching option to ActionOperator.match. A match that
 * returns normally gives PASS, an AssertionError gives FAIL, and parsing, path or setup exceptions
 * give ERROR.
 */
package actions.verify;

import actions.ActionOperator;

import com.jayway.jsonpath.InvalidPathException;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.api.ApiAction;
import josf.model.apiModelling.components.Body;
import josf.object.strategy.ObjectStrategy;
import josf.object.strategy.WebObjectStrategy;
import josf.test.ApplicationUnderTestException;
import josf.util.PathParser;

import org.xml.sax.SAXException;

/**
 * Action that verifies that a node in a json or xml response has an exact match or it 
 * passes with the supported operators against a given value.
 * 
 * <b>Pass:</b> when the given condition matches the value at the given node.<br>
 * <b>Fail:</b> when the given condition does not match the value at the given node.<br>
 * <b>Error:</b> when the action cannot complete the testing process (e.g. invalid path, 
 * unsupported operator, unsupported or invalid response), or a test setting exception (e.g. context).
 * 
 */
@JosfAction(name = "Verify node value", 
actionId = "api-verify-node-value", 
description = "You can use the following operators '=, >, <, =>, =<, != or ~'. Omit the operator to verify the exact match (equals the '=' operator)", 
category = "1. Common", 
actionPack = "API call actions",
subActions = {
    @JosfSubAction(name = "Verify node value on response", 
    subActionId = "api-verify-node-value-on-response", 
    description = "Perform the test on the incomming response",
    options = {
        @JosfActionOption(
        name = "Flexible Matching mode",
        description = "Turn ON to allow extra fields and ignore order. Turn OFF for exact match.",
        initialValue = "false",
        type = Boolean.class
    )}),
    @JosfSubAction(name = "Verify node value on request", 
    subActionId = "api-verify-node-value-on-request", 
    description = "Perform the test on the outgoing request",
    options = {
        @JosfActionOption(
        name = "Flexible Matching mode",
        description = "Turn ON to allow extra fields and ignore order. Turn OFF for exact match.",
        initialValue = "false",
        type = Boolean.class
    )})
}, version = 2
)
public class VerifyNodeValue extends ApiAction {

    // Set in the JSON branch; the XML branch declares a local of the same name that shadows it.
    private String operator;

    /**
     * Main method to be called with the decision steps at the implementation specially written in
     * the steps inside this method
     */
    @Override
    public BaseAction execute() {

        // Default result, replaced by PASS, FAIL or ERROR on every path that reaches a handler
        // below.
        setResult(Status.INFO, ""); //Setup the default result.
        Object actualValue = "";
        // Starts as an empty string so the path-error handler can still build its message when the
        // failure comes before the path is read.
        String objectPath = "";
        // Read outside the try, so a failure here is not turned into an ERROR result by the
        // handlers below.
        boolean lenientMode = getOption("Flexible Matching mode", Boolean.class);
        
        try {
            
            WebObjectStrategy objectStrategy = getObject().getObjectStrategy();
            if (objectStrategy == null) {
                throw new IllegalArgumentException("There must be a valid object location set in the object field");
            }
            
            objectPath = ((ObjectStrategy) objectStrategy).toString();
            String subAction = getSubActionId();
            // A null or empty sub-action id counts as the response variant; any other id,
            // including the request one, reads the sent request.
            boolean onResponse = ("api-verify-node-value-on-response".equals(subAction) || "".equals(subAction) || null == subAction) ? true : false;
            // A missing response or request cannot be searched, so it is reported as ERROR.
            if (onResponse ? getAUT().response == null : getAUT().sentRequest == null) {
                throw new IllegalArgumentException(onResponse ? "No response available to verify" : "No request available to verify");
            }
            Body body = onResponse ? getAUT().response.body : getAUT().sentRequest.body;
            
            if (PathParser.isJsonParsable(body)) {
                
                JsonArray readContext = PathParser.parseJson(objectPath, body.content);
                // Only the first match is compared, so a path matching three nodes checks the
                // first. An empty result makes getValue(0) throw IndexOutOfBoundsException, which
                // is reported as FAIL "Object not found" rather than ERROR.
                actualValue = readContext.getValue(0);
                // The operator and the expected value both come from the same data string; the
                // operator is passed back in to cut the value out of it.
                operator = ActionOperator.getOperator(getData().toString());
                Comparable expectedValue = ActionOperator.getValue(getData().toString(), operator);
                
                // Try to parse the actualValue as JSON content
                Body actualBody = new Body();
                actualBody.content = actualValue.toString();
                
                // When the node text itself parses as JSON, both sides are re-encoded through
                // JsonObject, so formatting such as spacing does not decide a string comparison.
                if (PathParser.isJsonParsable(actualBody)) {
                    try {
                        actualValue = Json.encode(new JsonObject(Json.encode(actualValue)));
                        expectedValue = Json.encode(new JsonObject(expectedValue.toString()));
                    } catch (Exception ignoreException) { // do nothing if not json
                    }
                } 

                // The JSON actual value goes through ActionOperator.cast, while the XML branch
                // passes the raw string from parseXml.
                ActionOperator.match(ActionOperator.cast(actualValue.toString()), expectedValue, operator, lenientMode);
                String resultMessage = (operator.equals("=")) ? 
                    String.format("Expected: `%s` is equal to actual: `%s`", getData().toString(), actualValue.toString()) :
                    String.format("Expected: `%s` with operator `%s` passes on the actual: `%s`", getData().toString(), operator, actualValue.toString());                
                setResult(Status.PASS, resultMessage); 

                
            } else if (PathParser.isXmlParsable(body)) {
                // The path is used as given, with no count() wrapper, so the XPath result itself
                // is compared as a string.
                actualValue = PathParser.parseXml(objectPath, body.content);
                String operator = ActionOperator.getOperator(getData().toString());
                Comparable expectedValue = ActionOperator.getValue(getData().toString(), operator);
                ActionOperator.match(actualValue.toString(), expectedValue, operator, lenientMode);
                String resultMessage = (operator.equals("=")) ? 
                    String.format("Expected: `%s` is equal to actual: `%s`", getData().toString(), actualValue.toString()) :
                    String.format("Expected: `%s` with operator `%s` passes on the actual: `%s`", getData().toString(), operator, actualValue.toString());                
                setResult(Status.PASS, resultMessage);
            } else {
                throw new IllegalArgumentException(String.format("Unsupported content type or invalid body content (e.g. malformed xml/json). Please verify both and retry."));
            }
        } catch (AssertionError fail) {
            setResult(Status.FAIL, fail.getMessage());
        } catch (IndexOutOfBoundsException notFound) {
            String message = "Object not found";
            String path = null;
            if (getObject() != null && getObject().getObjectStrategy() != null) {
                path = getObject().getObjectStrategy().toString();
            }   
            message += (path != null ? ": " + path : "");
            setResult(Status.FAIL, message);
        } catch (ApplicationUnderTestException |
                 IllegalArgumentException | 
                 IOException | 
                 ParserConfigurationException e) {
            setResult(Status.ERROR, e.getMessage());
        } catch (SAXException | XPathExpressionException | InvalidPathException e) {
            // Path and parse errors from JsonPath, XPath or SAX include the path in the message to
            // show which location failed.
            setResult(Status.ERROR, "The location strategy '" + objectPath + "' was incorrect or not found. Error was: " + e.getMessage());
        }

        // Returns the action itself, which carries the result set above.
        return this;
    }

}
