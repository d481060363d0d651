/*
 * Checks whether a request or response body is JSON or XML, then reads values from it. The
 * is…Parsable checks guard the parse calls, which throw or return null on text of the wrong kind.
 */
package josf.util;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.jackson.DatabindCodec;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import josf.model.apiModelling.components.Body;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads nodes from a JSON body with a JSON path and from an XML body with an XPath.
 */
public class PathParser {

    /**
     * ALWAYS_RETURN_LIST makes even a definite path such as $.id on {"id":5} come back as the list
     * [5]. SUPPRESS_EXCEPTIONS turns a path that matches nothing into an empty list instead of an
     * exception.
     */
    private static final Configuration JSON_CONFIGURATION = Configuration.defaultConfiguration()
            .addOptions(Option.ALWAYS_RETURN_LIST, Option.SUPPRESS_EXCEPTIONS);

    private PathParser() {
    }

    public static boolean isJsonParsable(Body body) {
        if (body == null || body.content == null) {
            return false;
        }
        String content = body.content.trim();
        // The quick prefix test rejects bare JSON scalars such as 42 or "x", which readTree would
        // accept. Only objects and arrays count as JSON bodies.
        if (!(content.startsWith("{") || content.startsWith("["))) {
            return false;
        }
        try {
            // A malformed text makes readTree throw a JsonProcessingException, which is an
            // IOException and so reads as not JSON.
            DatabindCodec.mapper().readTree(content);
            return true;
        } catch (IOException notJson) {
            return false;
        }
    }

    public static boolean isXmlParsable(Body body) {
        if (body == null || body.content == null || !body.content.trim().startsWith("<")) {
            return false;
        }
        try {
            // Parsing the whole body is the only test of well-formedness. Any parser or
            // configuration error makes the body count as not XML.
            parseDocument(body.content);
            return true;
        } catch (IOException | ParserConfigurationException | SAXException notXml) {
            return false;
        }
    }

    /**
     * All the values that the path matches, as a list; null when the content holds none.
     */
    public static JsonArray parseJson(String path, String content) {
        // For example, the path $.items[*].id on {"items":[{"id":1},{"id":2}]} gives [1,2].
        List<Object> matches = JsonPath.using(JSON_CONFIGURATION).parse(content).read(path);
        // convertValue turns the matched values into plain lists and maps, so JsonArray can wrap
        // them.
        return matches == null ? null : new JsonArray(DatabindCodec.mapper().convertValue(matches, List.class));
    }

    /**
     * The string value of the XPath expression on the content.
     */
    public static String parseXml(String path, String content)
            throws IOException, ParserConfigurationException, SAXException, XPathExpressionException {
        Document document = parseDocument(content);
        // evaluate returns the string value of the match. For example, /a/b on <a><b>x</b></a>
        // gives "x". A path with no match gives an empty string.
        return XPathFactory.newInstance().newXPath().evaluate(path, document);
    }

    private static Document parseDocument(String content) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature set, a body that holds a DOCTYPE declaration fails with a
        // SAXException. isXmlParsable then reports it as not XML, and parseXml throws.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        return builder.parse(new InputSource(new StringReader(content)));
    }
}
