/*
 * Exercises the API-modelling endpoints that turn OpenAPI, Swagger and WSDL definitions into a
 * host, resources and example requests, and the endpoints that apply and generate JSONPath and
 * XPath expressions. Api.start() brings the server up and Api.echoServer() serves the definition
 * files whose addresses url() builds. Definitions are posted raw, fetched by URL, or stored on a
 * host and read back. Checks go through the JSON the server returns, with 422 for text that is no
 * readable definition and 417 for content a path cannot be applied to.
 */
package api;

import static api.Api.call;
import static api.Api.json;
import static api.Api.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** API definitions read into hosts, resources and example requests. */
class ApiImportTest {

    /**
     * Kept for its port, which url() reads, and stopped after all tests.
     */
    private static HttpServer files;

    @BeforeAll
    static void start() throws Exception {
        Api.start();
        files = Api.echoServer();
    }

    @AfterAll
    static void stop() {
        files.stop(0);
    }

    private static String url(String name) {
        // The port comes from the running server, so url() only works once start() has run.
        return "http://localhost:" + files.getAddress().getPort() + "/defs/" + name;
    }

    @Test
    void rawDefinitions() throws Exception {
        // The same resource files are posted raw here and fetched by URL in the next test.
        JsonObject openApi = json("POST", "/api/api-modelling/import/definition/raw", new JsonObject().put("definition", resource("openapi.json")));
        assertEquals("Pets", openApi.getJsonObject("host").getString("title"));
        assertEquals("/v3", openApi.getJsonObject("host").getString("basePath"));
        JsonObject pet = openApi.getJsonArray("resources").getJsonObject(0);
        assertEquals("/pets/{petId}", pet.getJsonObject("resource").getString("path"));
        assertEquals("fields", pet.getJsonArray("requests").getJsonObject(0).getJsonArray("parameters").getJsonObject(0).getString("key"));

        JsonObject swagger = json("POST", "/api/api-modelling/import/definition/raw", new JsonObject().put("definition", resource("swagger.json")));
        // In Swagger the host field becomes baseUrl as written, host and port without a scheme.
        assertEquals("localhost:8080", swagger.getJsonObject("host").getString("baseUrl"));
        assertEquals("POST", swagger.getJsonArray("resources").getJsonObject(0).getJsonObject("resource").getString("method"));

        JsonObject wsdl = json("POST", "/api/api-modelling/import/definition/raw", new JsonObject().put("definition", resource("service.wsdl")));
        // A WSDL gives a SOAP host; its first operation carries its SOAP action and the SOAP 1.1
        // protocol.
        assertEquals("SOAP", wsdl.getJsonObject("host").getString("apiType"));
        JsonObject add = wsdl.getJsonArray("resources").getJsonObject(0).getJsonObject("resource");
        assertEquals("http://example.org/calc/Add", add.getString("action"));
        assertEquals("SOAP1_1", add.getString("protocol"));

        // Swagger JSON whose version key is not the first, and a request body schema that refers to itself
        String late = "{\"info\": {\"title\": \"Late\", \"version\": \"1\"}, \"swagger\": \"2.0\", \"host\": \"localhost:8080\","
                + " \"paths\": {\"/orders\": {\"get\": {\"responses\": {\"200\": {\"description\": \"ok\"}}}}}}";
        // The assertion passes only if the definition is recognised as Swagger although info comes
        // before swagger.
        assertEquals("localhost:8080", json("POST", "/api/api-modelling/import/definition/raw", new JsonObject().put("definition", late))
                .getJsonObject("host").getString("baseUrl"));
        String tree = "{\"openapi\": \"3.0.1\", \"info\": {\"title\": \"Tree\", \"version\": \"1\"}, \"servers\": [{\"url\": \"http://localhost:8080\"}],"
                + " \"paths\": {\"/nodes\": {\"post\": {\"requestBody\": {\"content\": {\"application/json\": {\"schema\": {\"$ref\": \"#/components/schemas/Node\"}}}},"
                + " \"responses\": {\"200\": {\"description\": \"ok\"}}}}},"
                + " \"components\": {\"schemas\": {\"Node\": {\"type\": \"object\", \"properties\": {\"name\": {\"type\": \"string\"}, \"parent\": {\"$ref\": \"#/components/schemas/Node\"}}}}}}";
        // The Node schema refers to itself through parent; the import has to return instead of
        // expanding that reference forever, and the resource path shows it finished.
        assertEquals("/nodes", json("POST", "/api/api-modelling/import/definition/raw", new JsonObject().put("definition", tree))
                .getJsonArray("resources").getJsonObject(0).getJsonObject("resource").getString("path"));

        // Plain text is no definition, and XML cut off inside a tag cannot be parsed; both come
        // back as 422, not as a server error.
        assertEquals(422, call("POST", "/api/api-modelling/import/definition/raw", new JsonObject().put("definition", "plain text")).statusCode());
        assertEquals(422, call("POST", "/api/api-modelling/import/definition/raw", new JsonObject().put("definition", "<definitions><broken")).statusCode());
    }

    @Test
    void definitionsByUrlAndOnAHost() throws Exception {
        // A WSDL fetched by URL keeps that URL as definitionUrl and takes its baseUrl from the
        // file server's host and port.
        JsonObject wsdl = json("POST", "/api/api-modelling/import/definition/url", new JsonObject().put("definition", url("service.wsdl")));
        assertEquals("Calculator", wsdl.getJsonObject("host").getString("title"));
        assertEquals(url("service.wsdl"), wsdl.getJsonObject("host").getString("definitionUrl"));
        assertEquals("localhost:" + files.getAddress().getPort(), wsdl.getJsonObject("host").getString("baseUrl"));
        assertEquals("getPet", json("POST", "/api/api-modelling/import/definition/url", new JsonObject().put("definition", url("openapi.json")))
                .getJsonArray("resources").getJsonObject(0).getJsonObject("resource").getString("title"));

        // A host is created in the root directory, and its id is reused for both definitions
        // below.
        String hostId = json("POST", "/api/api-modelling/host/add/host", new JsonObject().put("directory", "/")
                .put("host", new JsonObject().put("title", "Pets"))).getString("id");
        // raw-definition takes the document itself as body, url-definition only its address; both
        // are stored on the same host.
        assertEquals(200, call("PUT", "/api/api-modelling/host/raw-definition/" + hostId, resource("swagger.json")).statusCode());
        assertEquals(200, call("PUT", "/api/api-modelling/host/url-definition/" + hostId, url("openapi.json")).statusCode());
        // GET returns both documents as text, the URL one fetched in full, and contains checks
        // them whatever their order.
        JsonArray definitions = new JsonArray(call("GET", "/api/api-modelling/host/definition/" + hostId, null).body());
        assertEquals(2, definitions.size());
        assertTrue(definitions.contains(resource("swagger.json")));
        assertTrue(definitions.contains(resource("openapi.json")));
    }

    @Test
    void pathsParsedAndGenerated() throws Exception {
        String json = "{\"a\":[{\"b\":1},{\"b\":2}],\"c\":\"x\"}";
        // The parse-path body is a JSON object with the document under content, URL-encoded as a
        // whole.
        String body = java.net.URLEncoder.encode(new JsonObject().put("content", json).encode(), java.nio.charset.StandardCharsets.UTF_8);
        // The path travels in the URL: %24 is $ and %5B %5D are brackets, so this is $.a[*].b,
        // whose two matches come back as a pretty-printed array.
        assertEquals("[ 1, 2 ]", call("POST", "/api/api-modelling/parse-path/%24.a%5B*%5D.b", body).body());
        // A single match comes back as one JSON value, here the quoted string.
        assertEquals("\"x\"", call("POST", "/api/api-modelling/parse-path/%24.c", body).body());
        String xml = java.net.URLEncoder.encode(new JsonObject().put("content", "<shop><item>apple</item><item>pear</item></shop>").encode(), java.nio.charset.StandardCharsets.UTF_8);
        // %2F%2Fitem%5B2%5D is //item[2]; XPath counts from 1, so the second item, pear, is
        // picked.
        assertEquals("\"pear\"", call("POST", "/api/api-modelling/parse-path/%2F%2Fitem%5B2%5D", xml).body());
        // A body that is not the expected encoded JSON object gives 417.
        assertEquals(417, call("POST", "/api/api-modelling/parse-path/%24.a", "not json").statusCode());

        // the offset points at the value 2 of the second element
        JsonArray jsonPaths = Api.array("POST", "/api/api-modelling/generate/jsonpath", new JsonObject().put("json", json).put("offset", 19));
        // Three candidates come back in order: the exact path, the enclosing array element, and a
        // filter picking that element by its b value.
        assertEquals(new JsonArray().add("$.a[1].b").add("$.a[1]").add("$.a[?(@.b == 2)].b"), jsonPaths);
        // every offset inside a string value gives the value's path
        String books = "{\"store\":{\"books\":[{\"title\":\"Ann\"},{\"title\":\"Emma\"}]}}";
        // indexOf gives the E of Emma, so the loop checks four offsets, E, m, m and a, each
        // expected to give the same first path.
        for (int offset = books.indexOf("Emma"); offset < books.indexOf("Emma") + 4; offset++) {
            assertEquals("$.store.books[1].title", Api.array("POST", "/api/api-modelling/generate/jsonpath",
                    new JsonObject().put("json", books).put("offset", offset)).getString(0));
        }
        // the offset points into the text "pear"
        JsonArray xPaths = Api.array("POST", "/api/api-modelling/generate/xpath", new JsonObject()
                .put("xml", "<shop><item id=\"1\">apple</item><item>pear</item></shop>").put("offset", 38));
        // The text node comes first and the element second; the id attribute on the first item
        // does not change the index 2.
        assertEquals("/shop/item[2]/text()", xPaths.getString(0));
        assertEquals("/shop/item[2]", xPaths.getString(1));
        String order = "<order><item><name>Ada</name></item><item><name>Emma</name></item></order>";
        // The offset is one past the E of Emma, inside the text; the third candidate filters the
        // parent item by its name child.
        String filter = Api.array("POST", "/api/api-modelling/generate/xpath", new JsonObject().put("xml", order)
                .put("offset", order.indexOf("Emma") + 1)).getString(2);
        assertEquals("/order/item[name = 'Emma']/name", filter);
        String orderBody = java.net.URLEncoder.encode(new JsonObject().put("content", order).encode(), java.nio.charset.StandardCharsets.UTF_8);
        // The generated filter is fed back to parse-path: URLEncoder turns spaces into +, which
        // are rewritten as %20 so the path segment decodes with spaces, and the filter must find
        // Emma.
        assertEquals("\"Emma\"", call("POST", "/api/api-modelling/parse-path/" + java.net.URLEncoder.encode(filter, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20"), orderBody).body());
    }
}
