/*
 * Checks the sign-in flows that the send endpoint runs for requests flagged isCLT, against a local
 * sign-in server that knows one user, ann, with password secret. Each flow is given as the
 * request's authorization. send posts one screen-service action through a context, and answered
 * unwraps the data the action returned, which includes the user and how the server recognised
 * them. A wrong password is expected to fail the whole send with the flow's own message.
 * customLogin uploads an encrypted login class through the custom-logins API, runs it, and deletes
 * it again.
 */
package api;

import static api.Api.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import signin.OutSystemsStub;

import support.TestServer;

/** The sign-in flows of the CLT authentication types, against the stand-in in stubs/signin. */
class ApiSignInTest {

    /**
     * Serves every sign-in flow on the port picked in start; base is its root URL and supplies the
     * host part of every request.
     */
    private static OutSystemsStub outSystems;
    private static String base;
    private static String ctx;

    @BeforeAll
    static void start() throws Exception {
        Api.start();
        outSystems = new OutSystemsStub(Map.of("ann", "secret"));
        // Port 0 lets the server take any free port, and that port is returned here.
        int port = outSystems.start(0);
        base = "http://localhost:" + port;
        // where the Cognito user pool service is, as the setting cognitoEndpoint holds it
        webApp.Starter.config.put("cognitoEndpoint", base + "/cognito/%s/");
        ctx = Api.context();
    }

    @AfterAll
    static void stop() throws Exception {
        outSystems.stop();
        // the server keeps a refused upload in file-uploads of the folder it runs in
        try (var uploads = java.nio.file.Files.list(java.nio.file.Paths.get("file-uploads"))) {
            for (java.nio.file.Path upload : uploads.toList()) {
                java.nio.file.Files.delete(upload);
            }
        } catch (java.nio.file.NoSuchFileException none) {
            // no uploads kept
        }
    }

    private static HttpResponse<String> send(JsonObject authorization) throws Exception {
        // The body a screen service takes: version info, the view name and the input parameters,
        // of which q comes back as input.
        JsonObject body = new JsonObject().put("versionInfo", new JsonObject().put("moduleVersion", "").put("apiVersion", ""))
                .put("viewName", "Flow.Screen").put("inputParameters", new JsonObject().put("q", 1));
        JsonObject request = new JsonObject().put("scheme", "http").put("baseUrl", base.substring(7)).put("basePath", "")
                .put("method", "POST").put("path", "/App/screenservices/Mod/Flow/Screen/ActionGetUser").put("isCLT", true)
                .put("reuseAuthentication", false).put("authorization", authorization)
                .put("parameters", new JsonArray()).put("headers", new JsonArray()).put("cookies", new JsonArray())
                .put("body", new JsonObject().put("content", body.encode()).put("contentType", "application/json"));
        // The host carries only a title and isCLT, so all connection details come from the request
        // itself.
        return call("POST", "/api/api-modelling/" + ctx + "/send", new JsonObject().put("sendableRequest", request)
                .put("host", new JsonObject().put("title", "App").put("isCLT", true)).put("request", new JsonObject().put("id", "clt")));
    }

    private static JsonObject answered(JsonObject authorization) throws Exception {
        HttpResponse<String> response = send(authorization);
        // Two levels of status are checked: the send endpoint's own, then the one the sign-in
        // server gave the action.
        assertEquals(200, response.statusCode(), response.body());
        JsonObject apiResponse = new JsonObject(response.body()).getJsonObject("response");
        assertEquals(200, apiResponse.getInteger("statusCode"), apiResponse.encode());
        // The action's reply arrives as a string in body.content, and its data member holds what
        // the server reports.
        return new JsonObject(apiResponse.getJsonObject("body").getString("content")).getJsonObject("data");
    }

    @Test
    void outSystemsDefaultLogin() throws Exception {
        // loginUrl and viewName name the login screen action of the app.
        JsonObject login = new JsonObject().put("type", "clt20-os11-default").put("username", "ann").put("password", "secret")
                .put("loginUrl", base + "/App/screenservices/Mod/Flow/Login/ActionLogin").put("viewName", "Flow.Login");
        JsonObject data = answered(login);
        assertEquals("ann", data.getString("user"));
        // signedInBy tells how the server recognised the caller: session here, and token for the
        // user pool flow.
        assertEquals("session", data.getString("signedInBy"));
        assertEquals(1, data.getJsonObject("input").getInteger("q"));

        // copy leaves login unchanged, so only this send uses the wrong password.
        HttpResponse<String> refused = send(login.copy().put("password", "wrong"));
        // A failed sign-in fails the whole send with 500, and the body carries the flow's message.
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("Unable to authenticate"), refused.body());
    }

    @Test
    void odcCognitoLogin() throws Exception {
        // No URL is given; the flow reaches the user pool service through the cognitoEndpoint
        // setting made in start.
        JsonObject cognito = new JsonObject().put("type", "clt20-odc-aws-cognito").put("username", "ann").put("password", "secret");
        JsonObject data = answered(cognito);
        assertEquals("ann", data.getString("user"));
        assertEquals("token", data.getString("signedInBy"));

        HttpResponse<String> refused = send(cognito.copy().put("password", "wrong"));
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("Incorrect username or password"), refused.body());
    }

    @Test
    void oktaLogins() throws Exception {
        JsonObject okta = new JsonObject().put("type", "clt20-os11-okta").put("username", "ann").put("password", "secret")
                .put("loginApplicationName", "App").put("loginPath", "/App/Home");
        JsonObject data = answered(okta);
        assertEquals("ann", data.getString("user"));
        assertEquals("session", data.getString("signedInBy"));
        // Only the message of the failed send is checked here, not its status.
        assertTrue(send(okta.copy().put("password", "wrong")).body().contains("Failed to send authorize request"));

        // authenticatePath and loginPath have no leading slash, unlike applicationPath.
        JsonObject oidc = new JsonObject().put("type", "clt20-os11-okta-oidc").put("username", "ann").put("password", "secret")
                .put("applicationPath", "/App/Home").put("authenticatePath", "App/screenservices/Mod/ActionOIDC_Authenticate")
                .put("loginPath", "App/screenservices/Mod/ActionOIDC_Login").put("viewName", "Common.Login");
        assertEquals("ann", answered(oidc).getString("user"));
        assertTrue(send(oidc.copy().put("password", "wrong")).body().contains("Unable to authenticate"));
    }

    private static HttpResponse<String> upload(byte[] content) throws Exception {
        // nanoTime gives each upload its own boundary string.
        String boundary = "b" + System.nanoTime();
        // The part header of the multipart body; the raw content goes between it and the closing
        // boundary in tail.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"login.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // Sent with HttpClient directly, carrying the project-id header and the multipart content
        // type with the boundary.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.start() + "/api/custom-logins"))
                .header("project-id", Api.PROJECT).header("content-type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, content, tail))).build();
        // The status is returned unchecked, so callers can test refusals as well as successes.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The login class, encrypted as the server's own encrypt method does for a login file. */
    private static byte[] loginFile() throws Exception {
        byte[] classBytes;
        // Reads the compiled StubLogin class from the test classpath.
        try (var in = ApiSignInTest.class.getResourceAsStream("/api/login/StubLogin.class")) {
            classBytes = in.readAllBytes();
        }
        // getDeclaredField and getDeclaredMethod with setAccessible reach the controller's key and
        // encrypt method whatever their access.
        Class<?> controller = Class.forName("nl.sellavik.receivePorts.api.CustomLoginController");
        Field key = controller.getDeclaredField("SECRET_KEY");
        key.setAccessible(true);
        Method encrypt = controller.getDeclaredMethod("encrypt", byte[].class, SecretKey.class);
        encrypt.setAccessible(true);
        // Both members are static, hence the null receivers; the encrypted bytes are then
        // Base64-encoded.
        return Base64.getEncoder().encode((byte[]) encrypt.invoke(null, classBytes, key.get(null)));
    }

    @Test
    void customLogin() throws Exception {
        // No custom login is known at first.
        assertEquals(new JsonArray(), new JsonArray(call("GET", "/api/custom-logins", null).body()));
        // Content that is not encrypted is refused with 500, and the kept upload is removed in
        // stop.
        HttpResponse<String> plain = upload("not a login".getBytes(StandardCharsets.UTF_8));
        assertEquals(500, plain.statusCode());
        assertTrue(plain.body().contains("valid encrypted content"), plain.body());

        assertEquals(200, upload(loginFile()).statusCode());
        JsonObject definition = new JsonArray(call("GET", "/api/custom-logins", null).body()).getJsonObject(0);
        assertEquals("stub-login", definition.getString("id"));
        // The third field is password, following the order values 1 to 3 on StubLogin's fields,
        // with type PASSWORD.
        assertEquals("password", definition.getJsonArray("fields").getJsonObject(2).getString("name"));
        assertEquals("PASSWORD", definition.getJsonArray("fields").getJsonObject(2).getString("type"));

        // a fresh context: the login adds its cookies to those the context already holds
        ctx = Api.context();
        // The keys of fieldValues match StubLogin's field names appUrl, username and password.
        JsonObject login = new JsonObject().put("type", "custom-login").put("loginId", "stub-login").put("fieldValues", new JsonObject()
                .put("appUrl", base + "/App").put("username", "ann").put("password", "wrong"));
        assertTrue(send(login).body().contains("Unable to authenticate"));
        login.getJsonObject("fieldValues").put("password", "secret");
        JsonObject data = answered(login);
        assertEquals("ann", data.getString("user"));
        assertEquals("session", data.getString("signedInBy"));

        // Deleting by id empties the list again.
        assertEquals(200, call("DELETE", "/api/custom-logins/stub-login", null).statusCode());
        assertEquals(new JsonArray(), new JsonArray(call("GET", "/api/custom-logins", null).body()));
    }
}
