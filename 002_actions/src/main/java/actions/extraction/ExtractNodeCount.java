/*
 * Counts the nodes that a JSONPath or XPath expression selects in the body of the received
 * response or the sent request, and stores the count in the context buffer named by the data
 * field. execute first picks the body by sub-action, then chooses by path and content. With no
 * path it stores the raw body, a JSON body gives the size of the matched array, and an XML body is
 * evaluated as an XPath count. Parse and path errors end as ERROR, while application, content-type
 * and reader problems end as FAIL.
 */
package actions.extraction;

import com.jayway.jsonpath.InvalidJsonException;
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

@JosfAction(name = "Extract node count", description = "Counts the number of nodes, by the given JSONPath or XML Path", actionId = "api-extract-node-count", subActions = {
		@JosfSubAction(name = "Extract node count on response", subActionId = "api-extract-node-count-on-response", description = "Perform the count on the incomming response"),
		@JosfSubAction(name = "Extract node count on request", subActionId = "api-extract-node-count-on-request", description = "Perform the count on the outgoing request") }, category = "1. Common", actionPack = "API call actions", version = 2)
public class ExtractNodeCount extends ApiAction {

	@Override
	public BaseAction execute() {
		setResult(Status.INFO, "");
		// The path comes from the object's strategy; a missing object or strategy gives an empty
		// path, which later stores the whole body instead of a count.
		String objectPath = (getObject() != null)
				? (getObject().getObjectStrategy() != null) ? getObject().getObjectStrategy().toString() : ""
				: "";

		try {
			String subAction = getSubActionId();
			// An empty or null sub-action id falls back to the response, so only the explicit
			// request id reads the sent request.
			boolean onResponse = "api-extract-node-count-on-response".equals(subAction) || "".equals(subAction)
					|| null == subAction;
			Body body = onResponse ? getAUT().response.body : getAUT().sentRequest.body;
			Object nodeCount = null;
			if (objectPath.trim().length() == 0) {
				nodeCount = body.content;
			} else if (PathParser.isJsonParsable(body)) {
				JsonArray readContext = PathParser.parseJson(objectPath, body.content);
				nodeCount = readContext.size();
			} else if (PathParser.isXmlParsable(body)) {
				// Wrapping makes the XPath return the count itself, e.g. "//item" becomes
				// "count(//item)".
				objectPath = "count(" + objectPath + ")";
				nodeCount = PathParser.parseXml(objectPath, body.content);
			} else {
				// Being an IllegalArgumentException, this ends in the FAIL branch below rather
				// than ERROR.
				throw new IllegalArgumentException(String.format(
						"Unsupported content type or invalid body content (e.g. malformed xml/json). Please verify both and retry."));
			}

			// set result
			this.getContext().addBuffer(getData().toString(), nodeCount);
			setResult(Status.INFO, String.format("Set `%s` to value `%s`", getData().toString(), nodeCount));

		} catch (InvalidJsonException | SAXException | XPathExpressionException | UnsupportedOperationException
				| InvalidPathException e) {
			setResult(Status.ERROR, e.getMessage());
		} catch (ApplicationUnderTestException | IllegalArgumentException | ParserConfigurationException
				| IOException e) {
			setResult(Status.FAIL, e.getMessage());
		}
		return this;
	}
}
