/*
 * A custom login the server can run. Its three input fields are filled from the request's field
 * values. login then asks the app for its version token and posts the login action with that
 * token, leaving any cookies the app sets in the given cookie manager. Nothing is returned, and a
 * failed call is rethrown as an unchecked exception.
 */
package api.login;

import io.vertx.core.json.JsonObject;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import nl.sellavik.apiModelling.login.CustomAPILogin;
import nl.sellavik.apiModelling.login.CustomLoginRunner;
import nl.sellavik.models.forms.InputField;
import nl.sellavik.models.forms.InputType;

/**
 * A custom login as a user writes one: it runs the login action of the OutSystems app in
 * stubs/signin and leaves the app's session cookies in the cookie manager. Uploaded by the test.
 */
@CustomAPILogin(id = "stub-login", name = "Stub app login", description = "Signs in to the stub app", icon = "key")
public class StubLogin implements CustomLoginRunner {

    @InputField(type = InputType.TEXT, label = "App URL", order = 1, required = true)
    public String appUrl;
    @InputField(type = InputType.TEXT, label = "User", order = 2)
    public String username;
    @InputField(type = InputType.PASSWORD, label = "Password", order = 3)
    public String password;

    @Override
    public void login(CookieManager cm) {
        // The client writes response cookies into cm, and that is how the session reaches the
        // caller.
        HttpClient client = HttpClient.newBuilder().cookieHandler(cm).build();
        try {
            // The version token the app reports is sent back as moduleVersion in the login body.
            String version = new JsonObject(client.send(HttpRequest.newBuilder(URI.create(appUrl + "/moduleservices/moduleversioninfo")).build(),
                    HttpResponse.BodyHandlers.ofString()).body()).getString("versionToken");
            JsonObject body = new JsonObject().put("versionInfo", new JsonObject().put("moduleVersion", version).put("apiVersion", "api-ActionLogin"))
                    .put("inputParameters", new JsonObject().put("username", username).put("password", password));
            // The reply is read but not inspected; only the cookies it sets matter.
            client.send(HttpRequest.newBuilder(URI.create(appUrl + "/screenservices/Mod/Flow/Login/ActionLogin"))
                    .POST(HttpRequest.BodyPublishers.ofString(body.encode())).build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Wraps the checked exceptions of send, since login declares none.
            throw new IllegalStateException(e);
        }
    }
}
