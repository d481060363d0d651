/*
 * Pulls a node from the body of the last response or the sent request, using a JSONPath or XPath
 * taken from the object strategy, and stores it in a buffer named by the data field. An empty path
 * stores the whole body content. For JSON, a single match is stored as that value and several
 * matches are stored as a pretty-printed array. Parser and path errors become ERROR, while missing
 * nodes, missing API data and I/O errors become FAIL.
 */
package actions.extraction;

import com.jayway.jsonpath.InvalidJsonException;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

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

@JosfAction(name = "Extract node", description = "Set a buffer value from a JSON or XML response using JSONPath or XML Path."
		+ "\nDiscarding the object field will set the entire response to the given buffer name as value."
		, actionId = "api-extract-node"
		, subActions = {
				@JosfSubAction (
						name = "Extract node on response",
						subActionId = "api-extract-node-on-response",
						description = "Perform the extraction on the incomming response"
						),
				@JosfSubAction (
						name = "Extract node on request",
						subActionId = "api-extract-node-on-request",
						description = "Perform the extraction on the outgoing request"
						),
				}
		, category = "1. Common", actionPack = "API call actions", version =2)
public class ExtractNode extends ApiAction {

	@Override
	public BaseAction execute() {
    	setResult(Status.INFO, "");
    	String objectPath = 
				getObject() != null ? getObject().getObjectStrategy() != null ? getObject().getObjectStrategy().toString() : "": "";

		try {
			String subAction = getSubActionId();
			// The response is the default: a null or empty sub-action id also selects the response
			// body, and any other id selects the sent request.
			boolean onResponse = "api-extract-node-on-response".equals(subAction) 
					|| "".equals(subAction) 
					|| null == subAction;
			
			Body body = onResponse ? getAUT().response.body :  getAUT().sentRequest.body; 
			
			Object bufferValue;
			// A path of only whitespace counts as empty, so the raw body content is stored.
			if (objectPath.trim().length() == 0) {
				bufferValue = body.content;
			} else if (PathParser.isJsonParsable(body)) {
				JsonArray readContext = PathParser.parseJson(objectPath, body.content);
				// A null or empty match list is reported as FAIL, naming the path.
				if (readContext == null || readContext.size() == 0) {
					throw new IllegalArgumentException(String.format("Node not found with path `%s`", objectPath));
				}
				if (1 == readContext.size()) {
					Object node = readContext.getValue(0);
					if(node instanceof String) {
						// Inner quotes of a single string match are backslash-escaped, so say "hi"
						// is stored as say \"hi\".
						node = ((String) node).replace("\"", "\\\"");
					}
					bufferValue = formatJsonNode(node);
				} else {
					// Several matches are stored as the pretty-printed text of the whole match
					// array.
					bufferValue = formatJsonNode(readContext);
				}
			} else if (PathParser.isXmlParsable(body)) {
				bufferValue = PathParser.parseXml(objectPath, body.content);
			} else {
				throw new IllegalArgumentException(String.format("Unsupported content type or invalid body content (e.g. malformed xml/json). Please verify both and retry."));
			}

			getContext().addBuffer(getData().toString(), bufferValue);
			setResult(Status.INFO, String.format("Set `%s` to value `%s`", getData().toString(), bufferValue));
		} catch (InvalidJsonException | SAXException | XPathExpressionException | UnsupportedOperationException e) {
			setResult(Status.ERROR, e.getMessage());
		} catch (ApplicationUnderTestException | IllegalArgumentException | ParserConfigurationException | IOException e) {
			setResult(Status.FAIL, e.getMessage());
		}
		return this;
	}
	
	// Arrays and objects become pretty-printed strings. Strings, numbers and booleans are returned
	// unchanged.
	private Object formatJsonNode(Object jsonNode) {
		if (jsonNode instanceof JsonArray) {
			return ((JsonArray) jsonNode).encodePrettily();
		}
		if (jsonNode instanceof JsonObject) {
			return ((JsonObject) jsonNode).encodePrettily();
		}
		return jsonNode;
	}

}
