/*
 * First reads the app's auth configs to find the region, client id and pool id. authenticate then
 * makes two calls in a fixed order: InitiateAuth sends A, and its answer brings B, the salt, the
 * secret block and the user id. Those values feed the key and the signature sent with
 * RespondToAuthChallenge, so the second call cannot come first. The group constants are static and
 * computed once when the class loads. The HttpClient and the SecureRandom belong to the instance.
 */
package nl.sellavik.apiModelling.clt.odc.cognito;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.authentication.CLT20ODCAwsCognitoAuthentication;
import josf.util.ObjectMapper;

import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.OutSystemsURL;
import nl.sellavik.apiModelling.clt.odc.ConfigsRequest;
import nl.sellavik.apiModelling.clt.odc.configs.AuthConfiguration;
import nl.sellavik.apiModelling.clt.odc.configs.AuthConfigurationsResponse;
import nl.sellavik.apiModelling.clt.odc.configs.Configs;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;

import webApp.Starter;

/**
 * Signs in to an ODC app's Cognito user pool with the SRP password flow (InitiateAuth with
 * USER_SRP_AUTH, then RespondToAuthChallenge with PASSWORD_VERIFIER) over plain JSON calls, and
 * puts the resulting access token on the request as a Bearer Authorization header. The pool's
 * region and client id are read from the app's auth configs.
 */
public class CognitoHelper implements AuthenticationHelper<CLT20ODCAwsCognitoAuthentication> {
    /**
     * The 3072-bit group of RFC 5054 with generator 2, as the user pools use it.
     */
    private static final BigInteger N = SRP6StandardGroups.rfc5054_3072.getN();
    /**
     * The generator of the group.
     */
    private static final BigInteger G = BigInteger.valueOf(2);
    /**
     * The multiplier k is the SHA-256 of the padded N followed by the padded G. It is built from N
     * and G, so it must stay declared after them, or class loading would meet null values.
     */
    private static final BigInteger K = new BigInteger(1, sha256(hexToBytes(padHex(N) + padHex(G))));
    /**
     * The info label used in the key expansion step. Any other text gives another key and a
     * signature the service rejects.
     */
    private static final String DERIVED_KEY_INFO = "Caldera Derived Key";
    /**
     * Locale.US fixes the English day and month names. The day of the month has no leading zero.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss 'UTC' yyyy", Locale.US);

    private final HttpClient _httpClient;
    /**
     * Supplies the secret exponent a of each sign-in.
     */
    private final SecureRandom random = new SecureRandom();

    public CognitoHelper(HttpClient httpClient) {
        this._httpClient = httpClient;
    }

    @Override
    public void authenticate(CLT20ODCAwsCognitoAuthentication auth, SendableRequest request) {
        // The full request address gives the app's base URL and its path parts, and getConfigs
        // reads both.
        OutSystemsURL osUrl = new OutSystemsURL(String.format("%s://%s%s%s", request.scheme, request.baseUrl, request.basePath, request.path));
        Configs configs = getConfigs(osUrl);
        // The address of the user pool service, with %s for the pool's region, comes from the
        // setting cognitoEndpoint.
        String endpoint = String.format(Starter.config.getString("cognitoEndpoint", "https://cognito-idp.%s.amazonaws.com/"), configs.getRegion());

        // a is a fresh random value below N. A = g^a mod N is the public value sent to the
        // service. a never leaves this method.
        BigInteger a = new BigInteger(1024, random).mod(N);
        BigInteger A = G.modPow(a, N);

        ChallengeRequest challengeRequest = new ChallengeRequest();
        challengeRequest.authFlow = "USER_SRP_AUTH";
        challengeRequest.clientId = configs.getAmplifyClientId();
        challengeRequest.authParameters = new AuthParameters();
        challengeRequest.authParameters.username = auth.username;
        // A is sent as plain hex, with no padding.
        challengeRequest.authParameters.SRP_A = A.toString(16);
        challengeRequest.clientMetadata = new ClientMetadata();

        ChallengeResponse challenge = ObjectMapper.getMapper().convertValue(
                call(endpoint, "InitiateAuth", challengeRequest), ChallengeResponse.class);
        // Only the password verifier challenge is handled. Any other challenge, or an answer
        // without challenge parameters, ends the sign-in.
        if (challenge.challengeParameters == null || !"PASSWORD_VERIFIER".equals(challenge.challengeName)) {
            throw new OutSystemsActionPackException("Unable to authenticate, unexpected challenge " + challenge.challengeName);
        }

        ChallengeParameters parameters = challenge.challengeParameters;
        // The pool name is the part of the pool id after its first underscore, so
        // "eu-west-1_Xyz12" gives "Xyz12". Without an underscore, indexOf gives -1 and the whole
        // id is used.
        String poolName = configs.getPoolId().substring(configs.getPoolId().indexOf('_') + 1);
        // The timestamp is read once, because the same string must be both signed and sent.
        String timestamp = ZonedDateTime.now(ZoneOffset.UTC).format(TIMESTAMP_FORMAT);
        // B and the salt arrive as hex text and are read as non-negative numbers.
        byte[] key = passwordAuthenticationKey(poolName, parameters.userIdForSRP, auth.password,
                a, A, new BigInteger(parameters.SRP_B, 16), new BigInteger(parameters.salt, 16));
        // The decoded bytes go into the signed message. The original Base64 text is what gets sent
        // back.
        byte[] secretBlock = Base64.getDecoder().decode(parameters.secretBlock);
        // The service checks the signature over the same four parts, in this order: pool name,
        // user id, secret block, timestamp.
        byte[] message = concat(poolName.getBytes(StandardCharsets.UTF_8), parameters.userIdForSRP.getBytes(StandardCharsets.UTF_8),
                secretBlock, timestamp.getBytes(StandardCharsets.UTF_8));
        // Signed with HMAC-SHA256 under the 16-byte key, then Base64-encoded.
        String signature = Base64.getEncoder().encodeToString(hmac(key, message));

        PasswordVerifierChallengeRequest verifierRequest = new PasswordVerifierChallengeRequest();
        verifierRequest.challengeName = challenge.challengeName;
        verifierRequest.clientId = configs.getAmplifyClientId();
        verifierRequest.challengeResponses = new ChallengeResponses(parameters.userIdForSRP, parameters.secretBlock, timestamp, signature);
        verifierRequest.clientMetadata = new ClientMetadata();

        JsonNode result = call(endpoint, "RespondToAuthChallenge", verifierRequest);
        // at gives a missing node instead of null when the path is absent. The check below relies
        // on that.
        JsonNode accessToken = result.at("/AuthenticationResult/AccessToken");
        if (accessToken.isMissingNode() || accessToken.asText().isEmpty()) {
            throw new OutSystemsActionPackException("Unable to authenticate, no access token returned");
        }

        // When no token type is returned, "Bearer" is used, giving a header such as "Bearer
        // <token>". The header is added to the request's list of headers.
        String tokenType = result.at("/AuthenticationResult/TokenType").asText("Bearer");
        request.headers.add(new Header("Authorization", tokenType + " " + accessToken.asText()));
    }

    /**
     * Takes the first auth configuration that names a user pool client.
     */
    private Configs getConfigs(OutSystemsURL osUrl) {
        // Asks for the auth configs of the app named by the first path segment of the address.
        HttpResponse<String> response = new ConfigsRequest().send(osUrl.getBaseUrl(), osUrl.getPathParts().get(0), _httpClient);
        // A null response or any status other than 200 ends the sign-in.
        if (response == null || response.statusCode() != 200) {
            throw new OutSystemsActionPackException("Unable to read the auth configs from " + osUrl.getModuleservicesAuthConfigsUrl());
        }
        try {
            // The shared mapper ignores unknown fields, so extra keys in the answer do no harm.
            AuthConfigurationsResponse configurations = ObjectMapper.getMapper().readValue(response.body(), AuthConfigurationsResponse.class);
            if (configurations.getAuthConfigurations() != null) {
                for (AuthConfiguration configuration : configurations.getAuthConfigurations()) {
                    Configs configs = configuration.getConfigs();
                    // The first configuration that has a client id, a region and a pool id wins.
                    // Incomplete ones are skipped.
                    if (configs != null && configs.getAmplifyClientId() != null && configs.getRegion() != null && configs.getPoolId() != null) {
                        return configs;
                    }
                }
            }
        } catch (IOException e) {
            throw new OutSystemsActionPackException("Unable to read the auth configs from " + osUrl.getModuleservicesAuthConfigsUrl());
        }
        throw new OutSystemsActionPackException("No Cognito user pool found in the auth configs of " + osUrl.getModuleservicesAuthConfigsUrl());
    }

    /**
     * Posts one identity provider operation and returns its JSON answer; a non-200 answer fails
     * with the service's message.
     */
    private JsonNode call(String endpoint, String operation, Object body) {
        try {
            // The Content-Type and the X-Amz-Target header together choose the JSON protocol and
            // the operation. The body is the request object written as JSON.
            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .uri(new URI(endpoint))
                    .header("Content-Type", "application/x-amz-json-1.1")
                    .header("X-Amz-Target", "AWSCognitoIdentityProviderService." + operation)
                    .POST(HttpRequest.BodyPublishers.ofString(ObjectMapper.getMapper().writeValueAsString(body)))
                    .build();
            // send blocks until the whole answer has been read.
            HttpResponse<String> response = _httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // The body is parsed before the status is checked, so an error answer can supply its
            // message. A body that is not JSON throws an IOException and is reported as the
            // operation failing.
            JsonNode json = ObjectMapper.getMapper().readTree(response.body());
            if (response.statusCode() != 200) {
                // When the error answer has no message field, the raw body is used instead.
                throw new OutSystemsActionPackException("Unable to authenticate: " + json.path("message").asText(response.body()));
            }
            return json;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new OutSystemsActionPackException("Unable to authenticate, interrupted during " + operation);
        } catch (IOException | java.net.URISyntaxException e) {
            throw new OutSystemsActionPackException("Unable to authenticate, " + operation + " failed: " + e.getMessage());
        }
    }

    /**
     * Derives the 16-byte key from the shared secret S = (B - k * g^x)^(a + u * x) mod N, with
     * u = H(A | B) and x = H(salt | H(poolName | userId | ":" | password)).
     */
    private static byte[] passwordAuthenticationKey(String poolName, String userId, String password,
                                                    BigInteger a, BigInteger A, BigInteger B, BigInteger salt) {
        // A B that is 0 mod N would make the shared secret predictable, so it is refused.
        if (B.mod(N).equals(BigInteger.ZERO)) {
            throw new OutSystemsActionPackException("Unable to authenticate, invalid SRP_B");
        }
        // u is the SHA-256 of the padded A followed by the padded B. A u of 0 would drop the
        // password from S.
        BigInteger u = new BigInteger(1, sha256(hexToBytes(padHex(A) + padHex(B))));
        if (u.equals(BigInteger.ZERO)) {
            throw new OutSystemsActionPackException("Unable to authenticate, invalid SRP_B");
        }
        // This inner hash covers the pool name, the user id, a colon and the password, joined
        // without separators.
        byte[] userPasswordHash = sha256((poolName + userId + ":" + password).getBytes(StandardCharsets.UTF_8));
        BigInteger x = new BigInteger(1, sha256(concat(hexToBytes(padHex(salt)), userPasswordHash)));
        // B - k * g^x can be negative. BigInteger.mod always returns a value in 0..N-1, so the
        // base of modPow is non-negative.
        BigInteger S = B.subtract(K.multiply(G.modPow(x, N))).mod(N).modPow(a.add(u.multiply(x)), N);

        // The extract step: an HMAC keyed with the padded u over the padded S.
        byte[] prk = hmac(hexToBytes(padHex(u)), hexToBytes(padHex(S)));
        // The expand step appends the single counter byte 1 to the label, because one 32-byte
        // block is enough.
        byte[] info = concat(DERIVED_KEY_INFO.getBytes(StandardCharsets.UTF_8), new byte[] {1});
        byte[] okm = hmac(prk, info);
        // Only the first 16 of the 32 HMAC bytes form the key.
        byte[] key = new byte[16];
        System.arraycopy(okm, 0, key, 0, key.length);
        return key;
    }

    /**
     * Even-length hex of a non-negative value, with a leading 00 when the top bit is set, so it
     * reads back as positive.
     */
    private static String padHex(BigInteger value) {
        // For example, 0x0f becomes "0f", 0x80 becomes "0080", and 0xabc becomes "0abc". The value
        // must not be negative.
        String hex = value.toString(16);
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        if ("89abcdef".indexOf(hex.charAt(0)) >= 0) {
            hex = "00" + hex;
        }
        return hex;
    }

    /**
     * Reads two hex digits per byte. It expects an even length, as padHex gives; a trailing odd
     * digit would be dropped.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Sizes the buffer to the sum of all part lengths first, so the puts fill it exactly.
     */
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

    /**
     * Every Java platform must provide SHA-256, so a missing algorithm is treated as a broken
     * runtime.
     */
    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new Mac is made for each call, so nothing is shared between calls or threads.
     */
    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
