/*
 * Stand-in for the outside sign-in services that the CLT authentication types of an API host use:
 * an OutSystems 11 app (module version info, the screen service scripts that hold the api
 * versions, the default login action that sets the nr1Users/nr2Users session cookies), an ODC
 * app's auth configs, and the AWS Cognito user pool service (InitiateAuth USER_SRP_AUTH and
 * RespondToAuthChallenge PASSWORD_VERIFIER), and the Okta sign-in pages and API that the Okta and
 * Okta OIDC types go through (Default.aspx redirect to /oauth2/v1/authorize with the state token in
 * its page, /api/v1/authn, /login/step-up/redirect back to the app's callback with a code, and the
 * app's ActionOIDC_Authenticate/ActionOIDC_Login actions). Every other screen service action answers with the
 * user it was called for, once its version info and its session cookie + CSRF header or its
 * Cognito access token check out.
 *
 * Start by hand: java -cp "target/test-classes:target/classes:target/lib/*" signin.OutSystemsStub PORT USER PASSWORD
 * The Cognito service is at http://localhost:PORT/cognito/ (setting cognitoEndpoint); Okta is on the
 * same address.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;

public final class OutSystemsStub {

    public static final String MODULE_VERSION = "mv-1";
    public static final String REGION = "local";
    public static final String CLIENT_ID = "client-1";
    public static final String POOL_ID = REGION + "_pool1";

    private static final BigInteger N = SRP6StandardGroups.rfc5054_3072.getN();
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, sha256(hex(pad(N) + pad(G))));

    private final Map<String, String> users;
    /** crf token -> user, for sessions of the default login. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** access token -> user, for Cognito sign-ins. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** secret block -> SRP state of a started sign-in. */
    private final Map<String, BigInteger[]> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> challengeUsers = new ConcurrentHashMap<>();
    /** Okta state token -> where its sign-in returns to, and -> the user once authn passed. */
    private final Map<String, String> stateRedirects = new ConcurrentHashMap<>();
    private final Map<String, String> stateUsers = new ConcurrentHashMap<>();
    /** authorization code -> user. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public OutSystemsStub(Map<String, String> users) {
        this.users = users;
    }

    public static void main(String... args) throws IOException {
        new OutSystemsStub(Map.of(args[1], args[2])).start(Integer.parseInt(args[0]));
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                answer(exchange, 500, new JsonObject().put("message", String.valueOf(e.getMessage())));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/cognito")) {
            cognito(exchange, exchange.getRequestHeaders().getFirst("X-Amz-Target"), new JsonObject(body));
        } else if (path.endsWith("/Default.aspx")) {
            // the app sends the browser to Okta, which returns to the app's callback
            String app = parts[0];
            redirect(exchange, base(exchange) + "/oauth2/v1/authorize?redirect_uri=" + encode(base(exchange) + "/" + app + "/OktaCallback"));
        } else if (path.equals("/oauth2/v1/authorize")) {
            String stateToken = "st\\x2D" + UUID.randomUUID();
            stateRedirects.put(stateToken.replace("\\x2D", "-"), query(exchange, "redirect_uri"));
            answer(exchange, 200, "text/html", "<html><script>\nvar stateToken = '" + stateToken + "';\n</script></html>");
        } else if (path.equals("/api/v1/authn")) {
            JsonObject authn = new JsonObject(body);
            String user = authn.getString("username");
            if (!stateRedirects.containsKey(authn.getString("stateToken", "")) || user == null || !authn.getString("password", "").equals(users.get(user))) {
                answer(exchange, 401, new JsonObject().put("errorCode", "E0000004").put("errorSummary", "Authentication failed"));
                return;
            }
            stateUsers.put(authn.getString("stateToken"), user);
            // Okta's own authn answer with status SUCCESS also carries a sessionToken; this stub
            // answers only the status and the state token it was given.
            answer(exchange, 200, new JsonObject().put("status", "SUCCESS").put("stateToken", authn.getString("stateToken")));
        } else if (path.equals("/login/step-up/redirect")) {
            String stateToken = query(exchange, "stateToken");
            String user = stateToken == null ? null : stateUsers.remove(stateToken);
            if (user == null) {
                answer(exchange, 403, "text/html", "<html>Forbidden</html>");
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, user);
            redirect(exchange, stateRedirects.remove(stateToken) + "?code=" + code);
        } else if (path.endsWith("/OktaCallback")) {
            String user = codes.remove(String.valueOf(query(exchange, "code")));
            if (user == null) {
                answer(exchange, 403, "text/html", "<html>Forbidden</html>");
                return;
            }
            session(exchange, user);
            answer(exchange, 200, "text/html", "<html>Signed in</html>");
        } else if (path.endsWith("/OIDCCallback")) {
            answer(exchange, 200, "text/html", "<html>Signing in</html>");
        } else if (path.endsWith("/moduleservices/moduleversioninfo")) {
            answer(exchange, 200, new JsonObject().put("versionToken", MODULE_VERSION));
        } else if (path.endsWith("/moduleservices/auth/configs")) {
            answer(exchange, 200, new JsonObject().put("authConfigurations", new io.vertx.core.json.JsonArray().add(new JsonObject()
                    .put("configs", new JsonObject().put("region", REGION).put("amplifyClientId", CLIENT_ID).put("poolId", POOL_ID)))));
        } else if (parts.length == 3 && parts[1].equals("scripts")) {
            // App/scripts/Mod.Flow.Screen.mvc.js or App/scripts/Mod.controller.js: the calls of the
            // screen's actions, each with its api version
            String screen = parts[2].replaceAll("\\.(mvc|controller)\\.js$", "").replace('.', '/');
            StringBuilder script = new StringBuilder();
            for (String action : new String[] {"ActionLogin", "ActionGetUser", "ActionOIDC_Authenticate", "ActionOIDC_Login"}) {
                script.append("controller.callServerAction(\"").append(action).append("\", \"screenservices/").append(screen)
                        .append('/').append(action).append("\", \"").append(apiVersion(action)).append("\");\n");
            }
            answer(exchange, 200, "application/javascript", script.toString());
        } else if (parts.length >= 4 && parts[1].equals("screenservices") && exchange.getRequestMethod().equals("POST")) {
            screenAction(exchange, parts[parts.length - 1], new JsonObject(body));
        } else {
            answer(exchange, 200, "text/html", "<html><head></head><body></body></html>");
        }
    }

    private static String apiVersion(String action) {
        return "api-" + action;
    }

    private void screenAction(HttpExchange exchange, String action, JsonObject body) throws IOException {
        JsonObject version = body.getJsonObject("versionInfo", new JsonObject());
        if (!MODULE_VERSION.equals(version.getString("moduleVersion")) || !apiVersion(action).equals(version.getString("apiVersion"))) {
            answer(exchange, 200, new JsonObject().put("versionInfo", new JsonObject().put("hasModuleVersionChanged", true).put("hasApiVersionChanged", true)));
            return;
        }
        if (action.equals("ActionLogin")) {
            JsonObject input = body.getJsonObject("inputParameters", new JsonObject());
            String user = input.getString("username");
            if (user == null || !input.getString("password", "").equals(users.get(user))) {
                answer(exchange, 200, new JsonObject().put("exception", new JsonObject().put("message", "Invalid username or password.")));
                return;
            }
            session(exchange, user);
            answer(exchange, 200, new JsonObject().put("data", new JsonObject()));
            return;
        }
        if (action.equals("ActionOIDC_Authenticate")) {
            String app = exchange.getRequestURI().getPath().replaceAll("^/+", "").split("/")[0];
            answer(exchange, 200, new JsonObject().put("data", new JsonObject().put("OIDC_LoginUrl",
                    base(exchange) + "/oauth2/v1/authorize?redirect_uri=" + encode(base(exchange) + "/" + app + "/OIDCCallback"))));
            return;
        }
        if (action.equals("ActionOIDC_Login")) {
            String user = codes.remove(String.valueOf(body.getJsonObject("inputParameters", new JsonObject()).getString("code")));
            if (user == null) {
                answer(exchange, 200, new JsonObject().put("exception", new JsonObject().put("message", "Invalid code.")));
                return;
            }
            session(exchange, user);
            answer(exchange, 200, new JsonObject().put("data", new JsonObject()));
            return;
        }
        String user = null;
        String how = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String cookies = String.valueOf(exchange.getRequestHeaders().get("Cookie"));
        String csrf = exchange.getRequestHeaders().getFirst("X-CSRFToken");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            user = tokens.get(authorization.substring(7));
            how = "token";
        } else if (csrf != null && sessions.containsKey(csrf) && cookies.contains("nr2Users=") && cookies.contains("nr1Users=lid%3D" + sessions.get(csrf))) {
            user = sessions.get(csrf);
            how = "session";
        }
        if (user == null) {
            answer(exchange, 403, new JsonObject().put("exception", new JsonObject().put("name", "NotRegisteredException")));
            return;
        }
        answer(exchange, 200, new JsonObject().put("data", new JsonObject().put("user", user).put("signedInBy", how)
                .put("input", body.getJsonObject("inputParameters"))));
    }

    private void cognito(HttpExchange exchange, String target, JsonObject body) throws IOException {
        String poolName = POOL_ID.substring(POOL_ID.indexOf('_') + 1);
        if (!CLIENT_ID.equals(body.getString("ClientId"))) {
            answer(exchange, 400, new JsonObject().put("__type", "ResourceNotFoundException").put("message", "User pool client does not exist."));
        } else if ("AWSCognitoIdentityProviderService.InitiateAuth".equals(target) && "USER_SRP_AUTH".equals(body.getString("AuthFlow"))) {
            JsonObject parameters = body.getJsonObject("AuthParameters");
            String user = parameters.getString("USERNAME");
            BigInteger A = new BigInteger(parameters.getString("SRP_A"), 16);
            if (!users.containsKey(user) || A.mod(N).signum() == 0) {
                answer(exchange, 400, new JsonObject().put("__type", "NotAuthorizedException").put("message", "Incorrect username or password."));
                return;
            }
            // A fresh random salt, and so a fresh verifier, is drawn on every InitiateAuth from
            // the plain password. Cognito instead keeps one salt and verifier per user, set when
            // the password is set. So the SALT a client sees changes between sign-ins here.
            BigInteger salt = new BigInteger(1, bytes(16));
            BigInteger x = new BigInteger(1, sha256(concat(hex(pad(salt)), sha256((poolName + user + ":" + users.get(user)).getBytes(StandardCharsets.UTF_8)))));
            BigInteger v = G.modPow(x, N);
            BigInteger b = new BigInteger(1, bytes(128)).mod(N);
            BigInteger B = K.multiply(v).add(G.modPow(b, N)).mod(N);
            String secretBlock = Base64.getEncoder().encodeToString(bytes(32));
            challenges.put(secretBlock, new BigInteger[] {A, b, B, v});
            challengeUsers.put(secretBlock, user);
            answer(exchange, 200, new JsonObject().put("ChallengeName", "PASSWORD_VERIFIER").put("ChallengeParameters", new JsonObject()
                    .put("SALT", salt.toString(16)).put("SRP_B", B.toString(16)).put("SECRET_BLOCK", secretBlock)
                    .put("USERNAME", user).put("USER_ID_FOR_SRP", user)));
        } else if ("AWSCognitoIdentityProviderService.RespondToAuthChallenge".equals(target) && "PASSWORD_VERIFIER".equals(body.getString("ChallengeName"))) {
            JsonObject responses = body.getJsonObject("ChallengeResponses");
            String secretBlock = responses.getString("PASSWORD_CLAIM_SECRET_BLOCK");
            BigInteger[] state = challenges.remove(secretBlock);
            String user = challengeUsers.remove(secretBlock);
            if (state == null || !user.equals(responses.getString("USERNAME"))) {
                answer(exchange, 400, new JsonObject().put("__type", "NotAuthorizedException").put("message", "Invalid session."));
                return;
            }
            BigInteger A = state[0], b = state[1], B = state[2], v = state[3];
            BigInteger u = new BigInteger(1, sha256(hex(pad(A) + pad(B))));
            BigInteger S = A.multiply(v.modPow(u, N)).mod(N).modPow(b, N);
            byte[] prk = hmac(hex(pad(u)), hex(pad(S)));
            byte[] key = java.util.Arrays.copyOf(hmac(prk, concat("Caldera Derived Key".getBytes(StandardCharsets.UTF_8), new byte[] {1})), 16);
            String expected = Base64.getEncoder().encodeToString(hmac(key, concat(poolName.getBytes(StandardCharsets.UTF_8),
                    user.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(secretBlock),
                    responses.getString("TIMESTAMP", "").getBytes(StandardCharsets.UTF_8))));
            if (!expected.equals(responses.getString("PASSWORD_CLAIM_SIGNATURE"))) {
                answer(exchange, 400, new JsonObject().put("__type", "NotAuthorizedException").put("message", "Incorrect username or password."));
                return;
            }
            // The access token is a random UUID that only this stub's token map recognizes,
            // whereas Cognito issues a signed JWT. The result below also leaves out the IdToken
            // and RefreshToken that Cognito returns alongside it.
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            answer(exchange, 200, new JsonObject().put("ChallengeParameters", new JsonObject()).put("AuthenticationResult",
                    new JsonObject().put("AccessToken", token).put("TokenType", "Bearer").put("ExpiresIn", 3600)));
        } else {
            answer(exchange, 400, new JsonObject().put("__type", "InvalidParameterException").put("message", "Unsupported operation " + target));
        }
    }

    /** Starts an app session: the nr1Users cookie names the user, nr2Users holds its CSRF token. */
    private void session(HttpExchange exchange, String user) {
        String crf = UUID.randomUUID().toString();
        sessions.put(crf, user);
        exchange.getResponseHeaders().add("Set-Cookie", "nr1Users=lid%3D" + user + "%3Btuu%3D0; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "nr2Users=crf%3D" + crf + "%3Buid%3D1%3Bunm%3D" + user + "; Path=/");
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static String encode(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue[0].equals(name) && keyValue.length == 2) {
                    return java.net.URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        answer(exchange, status, "application/json", json.encode());
    }

    private static void answer(HttpExchange exchange, int status, String type, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Even-length hex, with a leading 00 when the top bit is set, as the SRP client pads. */
    private static String pad(BigInteger value) {
        String hex = value.toString(16);
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        return "89abcdef".indexOf(hex.charAt(0)) >= 0 ? "00" + hex : hex;
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer.array();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
