/*
 * Drives the send endpoint of the api-modelling API from end to end. Each test builds a host and a
 * sendable request as JSON, posts them for the shared test context, and reads back what the echo
 * server on this machine received, which the server returns as the response body content. The
 * server, the echo server and the context are set up once for the class and shared by all tests.
 * The helpers host, request, send and received build on one another, and received also asserts
 * that the send itself succeeded.
 */
package api;

import static api.Api.call;
import static api.Api.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests sent through a test context to a server on this machine. */
class ApiSendTest {

    /**
     * Started once in start and stopped in stop; host and request read its bound port, so neither
     * can run before start.
     */
    private static HttpServer echo;
    private static String ctx;

    @BeforeAll
    static void start() throws Exception {
        Api.start();
        echo = Api.echoServer();
        // One context serves the whole class, and its id is part of every send path.
        ctx = Api.context();
    }

    @AfterAll
    static void stop() {
        // A zero delay stops the echo server at once, without waiting for open exchanges to
        // finish.
        echo.stop(0);
    }

    /**
     * Builds a host on the echo server's port with the given authentication, which requests with
     * an inherit-host authorization take over.
     */
    static JsonObject host(JsonObject authentication) {
        return new JsonObject().put("title", "echo").put("activeScheme", "http").put("baseUrl", "localhost:" + echo.getAddress().getPort())
                .put("basePath", "/v1").put("authentication", authentication);
    }

    /**
     * Builds a request with empty parameter, header and cookie lists that tests fill in place
     * before sending; base path /v1 is why path /pets/42 arrives as /v1/pets/42.
     */
    static JsonObject request(String method, String path, JsonObject authorization) {
        return new JsonObject().put("scheme", "http").put("baseUrl", "localhost:" + echo.getAddress().getPort()).put("basePath", "/v1")
                .put("method", method).put("path", path).put("authorization", authorization)
                .put("parameters", new JsonArray()).put("headers", new JsonArray()).put("cookies", new JsonArray())
                .put("body", new JsonObject());
    }

    static HttpResponse<String> send(JsonObject host, JsonObject request) throws Exception {
        // The context files the response under the request id r1, which is read back later as
        // requestId.
        return call("POST", "/api/api-modelling/" + ctx + "/send", new JsonObject().put("host", host)
                .put("sendableRequest", request).put("request", new JsonObject().put("id", "r1")));
    }

    /** What the echo server received. */
    static JsonObject received(JsonObject host, JsonObject request) throws Exception {
        HttpResponse<String> response = send(host, request);
        // The response body serves as the failure message, so a refused send shows why it was
        // refused.
        assertEquals(200, response.statusCode(), response.body());
        // The echo server's reply is itself JSON, carried as a string in response.body.content,
        // hence the second parse.
        return new JsonObject(new JsonObject(response.body()).getJsonObject("response").getJsonObject("body").getString("content"));
    }

    static JsonObject auth(String type) {
        return new JsonObject().put("type", type);
    }

    @Test
    void sendKeepsTheResponseOnTheContext() throws Exception {
        JsonObject request = request("POST", "/pets/42", auth("no-auth"));
        // The disabled parameter must be dropped, so the query holds only fields=name.
        request.getJsonArray("parameters").add(new JsonObject().put("key", "fields").put("value", "name").put("enabled", true))
                .add(new JsonObject().put("key", "off").put("value", "x").put("enabled", false));
        request.getJsonArray("headers").add(new JsonObject().put("key", "X-Trace").put("value", "t1").put("enabled", true));
        request.getJsonArray("cookies").add(new JsonObject().put("name", "flavour").put("value", "mint").put("enabled", true));
        request.put("body", new JsonObject().put("content", "{\"name\":\"Rex\"}").put("contentType", "application/json").put("bodyType", "raw"));

        JsonObject sent = json("POST", "/api/api-modelling/" + ctx + "/send", new JsonObject().put("host", host(auth("no-auth")))
                .put("sendableRequest", request).put("request", new JsonObject().put("id", "r1")));
        JsonObject echoed = new JsonObject(sent.getJsonObject("response").getJsonObject("body").getString("content"));
        assertEquals("POST", echoed.getString("method"));
        assertEquals("/v1/pets/42", echoed.getString("path"));
        assertEquals("fields=name", echoed.getString("query"));
        // Header names come back in lower case, so X-Trace is read as x-trace.
        assertEquals("t1", echoed.getJsonObject("headers").getString("x-trace"));
        // Enabled cookies travel in one Cookie header in name=value form.
        assertEquals("flavour=mint", echoed.getJsonObject("headers").getString("cookie"));
        assertEquals("{\"name\":\"Rex\"}", echoed.getString("body"));
        // With no-auth on both the request and the host, no Authorization header is sent.
        assertFalse(echoed.getJsonObject("headers").containsKey("authorization"));

        JsonObject context = json("GET", "/api/test/" + ctx, null);
        // The first kept response is expected to be this send's, filed under request id r1.
        JsonObject kept = context.getJsonArray("apiResponses").getJsonObject(0);
        assertEquals("r1", kept.getString("requestId"));
        assertEquals(200, kept.getJsonObject("response").getInteger("statusCode"));
        // The session cookie set by the echo server is kept with the response.
        assertEquals("session", kept.getJsonObject("response").getJsonArray("cookies").getJsonObject(0).getString("name"));

        // a SOAP request goes with its action header and envelope
        JsonObject soap = request("POST", "/calc", auth("basic-auth").put("username", "ann").put("password", "secret")).put("protocol", "SOAP1_1")
                .put("action", "http://example.org/calc/Add").put("body", new JsonObject().put("content", "<Envelope/>").put("contentType", "text/xml"));
        // The request's own basic-auth is used even though the host has no-auth.
        JsonObject soapEcho = received(host(auth("no-auth")), soap);
        assertEquals("http://example.org/calc/Add", soapEcho.getJsonObject("headers").getString("soapaction"));
        assertEquals("<Envelope/>", soapEcho.getString("body"));
        assertTrue(soapEcho.getJsonObject("headers").getString("authorization").startsWith("Basic "));

        // a port of this machine that nothing listens on; an unknown context is refused
        int closed;
        // Port 0 lets the system pick a free port; closing the socket at once leaves a port that
        // nothing listens on.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // A connection failure comes back as 422 rather than as a kept response.
        assertEquals(422, send(host(auth("no-auth")), request("GET", "/", auth("no-auth")).put("baseUrl", "localhost:" + closed)).statusCode());
        // The path names a context called nothing, which no test started, and that is also
        // answered with 422.
        assertEquals(422, call("POST", "/api/api-modelling/nothing/send", new JsonObject().put("host", host(auth("no-auth")))
                .put("sendableRequest", request).put("request", new JsonObject().put("id", "r1"))).statusCode());
    }

    @Test
    void credentialsOfEachAuthenticationType() throws Exception {
        // The expected header, built the way the Basic scheme encodes user and password.
        String basic = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes());
        // With isPreemptive true, the credentials go with the first request without waiting for a
        // challenge.
        JsonObject basicAuth = auth("basic-auth").put("username", "ann").put("password", "secret").put("isPreemptive", true);
        assertEquals(basic, received(host(auth("no-auth")), request("GET", "/", basicAuth)).getJsonObject("headers").getString("authorization"));

        JsonObject oauth = auth("oauth2").put("token", "tok-1");
        assertEquals("Bearer tok-1", received(host(auth("no-auth")), request("GET", "/", oauth)).getJsonObject("headers").getString("authorization"));
        // the request takes the host's authentication, or the project's through the host
        assertEquals("Bearer tok-1", received(host(oauth), request("GET", "/", auth("inherit-host"))).getJsonObject("headers").getString("authorization"));
        // inherit-project on the host reaches the project's token, project-token, for a request
        // that inherits from the host.
        assertEquals("Bearer project-token", received(host(auth("inherit-project")), request("GET", "/", auth("inherit-host"))).getJsonObject("headers").getString("authorization"));
        assertEquals("Bearer project-token", received(host(auth("no-auth")), request("GET", "/", auth("inherit-project"))).getJsonObject("headers").getString("authorization"));

        // without preemption the credentials follow the server's challenge
        assertEquals(basic, received(host(auth("no-auth")), request("GET", "/challenge/Basic", basicAuth.put("isPreemptive", false))).getJsonObject("headers").getString("authorization"));
        // The domain is carried alongside user and password for the NTLM exchange.
        JsonObject ntlm = auth("ntlm-auth").put("username", "ann").put("password", "secret").put("domain", "CORP");
        // the NTLM negotiation starts with a type 1 message: "NTLMSSP\0" and 1
        String negotiate = received(host(auth("no-auth")), request("GET", "/challenge/NTLM", ntlm)).getJsonObject("headers").getString("authorization");
        // Only the prefix is checked, and the header itself is the failure message.
        assertTrue(negotiate.startsWith("NTLM TlRMTVNTUAAB"), negotiate);
    }
}
