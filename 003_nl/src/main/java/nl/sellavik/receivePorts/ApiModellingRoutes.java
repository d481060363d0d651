/*
 * Vert.x route handlers for modelled API requests: they evaluate a JSON or XML path against a
 * posted body, generate candidate paths for a document, and send a modelled request within a test
 * session. For a send, the request is read from the JSON body and its placeholders and
 * authorization are resolved by translateSendableRequestBuffers. sendRequest then authenticates
 * CLT requests, reusing an earlier login stored in the TestContext under an auth key, and sends
 * the request as SOAP or as a REST-assured HTTP call. The result becomes an ApiResponse whose
 * cookies are written back into the context's cookie manager. The TestContext comes from
 * Starter.contextMap by the ctxId path parameter, and the timeouts are read from Starter.config.
 */
package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import io.restassured.RestAssured;
import io.restassured.config.HttpClientConfig;
import io.restassured.config.RestAssuredConfig;
import io.restassured.http.Method;
import io.restassured.response.Response;
import io.restassured.specification.ProxySpecification;
import io.restassured.specification.RequestSpecification;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLStreamException;

import josf.model.apiModelling.Host;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Parameter;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.Authorization;
import josf.model.apiModelling.components.authentication.CLT20ODCAwsCognitoAuthentication;
import josf.model.apiModelling.components.authentication.CLT20OS11DefaultLoginAuthentication;
import josf.model.apiModelling.components.authentication.CLT20OS11OktaAuthentication;
import josf.model.apiModelling.components.authentication.CLT20OS11OktaOIDCAuthentication;
import josf.model.apiModelling.components.authentication.CustomLoginAuthentication;
import josf.model.apiModelling.components.authentication.HostAuthentication;
import josf.model.apiModelling.components.authentication.NoAuthentication;
import josf.model.apiModelling.components.authentication.ProjectAuthentication;
import josf.model.testStep.actionTypes.ApiStep;
import josf.proxy.ProxyController;
import josf.test.ApplicationUnderTestException;
import josf.test.ProxySettings;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.PathParser;

import nl.sellavik.apiModelling.JsonPathGenerator;
import nl.sellavik.apiModelling.RequestToSpecification;
import nl.sellavik.apiModelling.XmlXPathGenerator;
import nl.sellavik.apiModelling.clt.AuthenticationHelper;
import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;
import nl.sellavik.apiModelling.clt.OutSystemsURL;
import nl.sellavik.apiModelling.clt.VersionInfoService;
import nl.sellavik.apiModelling.clt.odc.cognito.CognitoHelper;
import nl.sellavik.apiModelling.clt.os11.defaultLogin.AuthenticationUtility;
import nl.sellavik.apiModelling.clt.os11.defaultLogin.LoginHelper;
import nl.sellavik.apiModelling.clt.os11.okta.OIDCLoginHelper;
import nl.sellavik.apiModelling.clt.os11.okta.OktaLoginHelper;
import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.api.CustomLoginController;
import nl.sellavik.receivePorts.api.FullyQualifiedSendableRequest;

import org.apache.http.client.utils.URIBuilder;

import webApp.Starter;

public class ApiModellingRoutes {
    static Logger log = Logger.getLogger("ApiModellingRoutes");

    /**
     * Expects a URL-encoded JSON Body in the request and the expression in the "path" path
     * parameter. If the content is neither JSON- nor XML-parsable, the raw, still encoded body is
     * sent back with status 200.
     */
    public static void pathParser(RoutingContext routingContext) {
        int statusCode = 200;
        String encodedBody = routingContext.body().asString();
        try {
            String decodedRequest = URLDecoder.decode(encodedBody, StandardCharsets.UTF_8);
            Body body = ObjectMapper.getMapper().readValue(decodedRequest, Body.class);

            String path = routingContext.pathParam("path");
            if (PathParser.isJsonParsable(body)) {
                // The expression is applied to the body's content, and the result is taken as a
                // list of every match.
                List<Object> matches = PathParser.parseJson(path, body.content).getList();

                // A single match is returned as the element itself
                // instead of as an array with one element
                Object payload = matches.size() == 1 ? matches.get(0) : matches;
                encodedBody = Json.encodePrettily(payload);
            } else if (PathParser.isXmlParsable(body)) {
                encodedBody = Json.encodePrettily(PathParser.parseXml(path, body.content));
            }
        } catch (Exception parserException) {
            // Any failure, in decoding, mapping or evaluating, sends the untouched request body
            // back with 417 so the caller sees the input that failed.
            encodedBody = routingContext.body().asString();
            statusCode = 417;
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(encodedBody);
    }

    /**
     * Reads "json" and "offset" from the posted JSON object. On an IOException the stack trace is
     * printed and an empty list is still returned with 200.
     */
    public static void jsonPathGenerator(RoutingContext routingContext) {
        int statusCode = 200;
        List<String> response = new ArrayList<>();
        try {
            JsonPathGenerator generator = new JsonPathGenerator();
            response = generator.generatePaths(routingContext.body().asJsonObject().getString("json"), routingContext.body().asJsonObject().getInteger("offset"));
        } catch(IOException e) {
            e.printStackTrace();
        }
        routingContext
                .response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * The XML counterpart of jsonPathGenerator: reads "xml" and "offset", and on an
     * XMLStreamException it answers 200 with an empty list.
     */
    public static void xPathGenerator(RoutingContext routingContext) {
        int statusCode = 200;
        List<String> response = new ArrayList<>();

        try {
            XmlXPathGenerator generator = new XmlXPathGenerator();
            response = generator.generatePaths(routingContext.body().asJsonObject().getString("xml"), routingContext.body().asJsonObject().getInteger("offset"));
        } catch(XMLStreamException e) {
            e.printStackTrace();
        }

        routingContext
                .response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Errors are split across two try blocks. The outer one covers reading the session and the
     * request. The inner one covers sending, so each network or send failure gets its own status
     * and an ErrorResponse that echoes the posted JSON.
     */
    public static void send(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject json = routingContext.body().asJsonObject();
        JsonObject ourResponse = new JsonObject();
        try {
            String ctxId = routingContext.pathParam("ctxId");
            // An unknown ctxId yields a null context here. That case is only reported as 422
            // through the outer NullPointerException handler if the NPE occurs before the inner
            // try.
            TestContext ctx = Starter.contextMap.get(ctxId);

            FullyQualifiedSendableRequest fullyQualifiedSendableRequest = ObjectMapper.getMapper().readValue(json.toString(), FullyQualifiedSendableRequest.class);

            SendableRequest request = fullyQualifiedSendableRequest.getSendableRequest();
            Host apiHost = fullyQualifiedSendableRequest.getHost();

            // Resolves placeholders, authorization and the scheme/host/path split before sending.
            // The method mutates and returns the same request object.
            request = translateSendableRequestBuffers(apiHost, request, ctx);

            ApiStep apiAction = new ApiStep();
            try {
                // sendRequest mutates the request too: for CLT calls it replaces headers, cookies
                // and sometimes the authorization. So sentRequest below records what was actually
                // sent, not what was posted.
                apiAction.response = sendRequest(request, ctx);
                // Returns the same object as request after another translation pass. The scheme is
                // set by now, so the base URL is not re-split.
                apiAction.sentRequest = translateSendableRequestBuffers(apiHost, request, ctx);
                apiAction.hasBeenSent = true;
                apiAction.requestId = fullyQualifiedSendableRequest.getRequest().id;
                ctx.addApiResponse(apiAction);
                // The whole ApiStep, including the sent request and the response, is round-tripped
                // through JSON to build the reply.
                ourResponse = new JsonObject(Json.encode(apiAction));
            } catch (SocketTimeoutException e) {
                // 504 is used for timeouts, and the message quotes the same config keys and 60000
                // ms defaults that sendRequest applies.
                statusCode = 504;
                int connectionTimeout = Starter.config.getInteger("http.connection.timeout", 60000);
                int socketTimeout = Starter.config.getInteger("http.socket.timeout", 60000);
                String errorMessage = String.format("A timeout occurred. If this keeps happening, try to change the configuarion `http.connection.timeout` (currently set to %s ms) and `http.socket.timeout` (currently set to %s ms)", connectionTimeout, socketTimeout);
                ourResponse = new ErrorResponse("0", errorMessage, json, e).getErrorResponse();
            } catch (IllegalArgumentException e) {
                // This catches, for example, Method.valueOf failing on an unknown HTTP method name
                // inside sendRequest.
                statusCode = 422;
                ourResponse = new ErrorResponse("0", e.getMessage(), json, e).getErrorResponse();
            } catch (ConnectException noConnect) {
                statusCode = 422;
                String error = String.format("Network error: unable to connect to %s %s://%s%s%s", request.method.toString().toUpperCase(), request.scheme, request.baseUrl, request.basePath, request.path);
                ourResponse = new ErrorResponse("0", error, json, noConnect).getErrorResponse();
            } catch (Exception e) {
                statusCode = 500;
                // Some exceptions carry no message of their own, so the cause's message is used
                // instead.
                String message = e.getMessage() != null ? e.getMessage() : e.getCause().getMessage();
                ourResponse = new ErrorResponse("0", message, json, e).getErrorResponse();
            }
        } catch (IOException | IllegalArgumentException e) {
            statusCode = 422;
            ourResponse = new ErrorResponse("0", e.getMessage(), json, e).getErrorResponse();
        } catch (NullPointerException e) {
            statusCode = 422;
            ourResponse = new ErrorResponse("0", "Close the current test session and save your data before sending", json, e).getErrorResponse();
        }
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(ourResponse));
    }

    /**
     * Mutates the given request in place and returns it. The cookie, header and parameter lists
     * must be non-null. They are replaced by Stream.toList results, which cannot be modified, so
     * later code must assign new lists rather than add to these.
     */
    public static SendableRequest translateSendableRequestBuffers(Host host, SendableRequest sendableRequest, TestContext ctx)
            throws IllegalArgumentException, JsonProcessingException, JsonMappingException {
        sendableRequest.action = ActionRoutes.translateBuffers(sendableRequest.action, ctx);

        // HostAuthentication defers to the host. If the host in turn defers to the project, the
        // project's API preferences supply the authorization.
        if (sendableRequest.authorization instanceof HostAuthentication) {
            if (host.authentication instanceof ProjectAuthentication) {
                sendableRequest.authorization = ctx.getPreferences().apiAUTPreferences.getAuthentication();
            } else {
                sendableRequest.authorization = host.authentication;
            }
        }
        if (sendableRequest.authorization instanceof ProjectAuthentication) {
            sendableRequest.authorization = ctx.getPreferences().apiAUTPreferences.getAuthentication();
        }
        // The authorization is encoded to JSON, placeholders are substituted in the text, and it
        // is decoded again. This way buffers in any of its fields are replaced without knowing the
        // concrete subtype's fields.
        sendableRequest.authorization = Json.decodeValue(ActionRoutes.translateBuffers(Json.encode(sendableRequest.authorization), ctx), Authorization.class);

        if (sendableRequest.body != null && sendableRequest.body.content != null) {
            sendableRequest.body.content = ActionRoutes.translateBuffers(sendableRequest.body.content, ctx);
        }

        // The same JSON round-trip is applied to each cookie, header and parameter so that
        // placeholders in names and values are both substituted.
        sendableRequest.cookies = sendableRequest.cookies.stream()
                .map(cookie -> Json.decodeValue(ActionRoutes.translateBuffers(Json.encode(cookie), ctx), Cookie.class)).toList();
        sendableRequest.headers = sendableRequest.headers.stream()
                .map(header -> Json.decodeValue(ActionRoutes.translateBuffers(Json.encode(header), ctx), Header.class)).toList();
        sendableRequest.parameters = sendableRequest.parameters.stream()
                .map(parameter -> Json.decodeValue(ActionRoutes.translateBuffers(Json.encode(parameter), ctx), Parameter.class)).toList();
        sendableRequest.path = ActionRoutes.translateBuffers(sendableRequest.path, ctx);

        sendableRequest.baseUrl = ActionRoutes.translateBuffers(sendableRequest.baseUrl, ctx);
        sendableRequest.basePath = ActionRoutes.translateBuffers(sendableRequest.basePath, ctx);

        sendableRequest.scheme = ActionRoutes.translateBuffers(sendableRequest.scheme, ctx);

        // An empty scheme means scheme, host and base path are all derived from baseUrl below.
        if (sendableRequest.scheme.length() > 0) {
            sendableRequest.scheme = ActionRoutes.translateBuffers(sendableRequest.scheme, ctx);
        } else {
            URI uri = URI.create(sendableRequest.baseUrl);
            String scheme = uri.getScheme() != null ? uri.getScheme() :  "https";
            if (uri.getHost() == null) {
                uri = URI.create(scheme + "://" + sendableRequest.baseUrl);
            }
            if (uri.getHost() == null || uri.getPath() == null) {
                // This IllegalArgumentException, like one from a malformed URI.create, is answered
                // by send with 422.
                throw new IllegalArgumentException("Tried to create a URI based on the base URL: " + uri.toString());
            }
            // Any query in baseUrl is dropped here, because only the host, the port and the path
            // are kept.
            sendableRequest.baseUrl = uri.getPort() != -1 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
            sendableRequest.basePath = uri.getPath();
            sendableRequest.scheme = scheme;
        }

        return sendableRequest;
    }

    public static boolean testConnection(Authorization authorization, String url) {
        if(!(authorization instanceof CLT20ODCAwsCognitoAuthentication)) {
            return false;
        }

        return false;
    }

    /**
     * Returns the response and leaves its cookies in the context's cookie manager. The request
     * object is modified along the way.
     */
    public static ApiResponse sendRequest(SendableRequest request, TestContext ctx) throws Exception {
        // authUrl is the key for stored authentications. With an authorization it becomes "<auth
        // string>@<baseUrl>", so different credentials on the same host are kept apart.
        String authUrl = request.baseUrl;
        // Scheme, host, base path and path are simply concatenated, so the parts must already
        // carry their own slashes.
        String fullUrl = String.format("%s://%s%s%s", request.scheme, request.baseUrl, request.basePath, request.path);
        if(request.authorization != null) authUrl = String.format("%s@%s", request.authorization.toAuthString(), request.baseUrl);

        // Handle CLT requests
        if (request.isCLT) {
            // The context's cookie manager is shared, so login cookies set here stay available to
            // later requests in the same session.
            CookieManager cookieManager = ctx.getCookieManager();
            HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).cookieHandler(cookieManager).build();
            try {
                VersionInfoService versionInfoService = new VersionInfoService(client);
                // CLT requests require a non-null body. Its content is rewritten with version
                // information fetched from the target before any authentication.
                request.body.content = versionInfoService.updateVersionInfo(new OutSystemsURL(fullUrl), request.body.content);
                // Any headers defined on the request are discarded here. Only the anonymous auth
                // headers, and later any login headers, are sent.
                request.headers = new ArrayList<>(); // Empty headers, prep these for auth part
                request.body.contentType = request.body.contentType.contains("application/json") ? request.body.contentType : "application/json";

                // Create headers for anonymous authorization
                AuthenticationUtility.createAnonymousAuthHeaders().forEach((entry) -> {
                    request.headers.add(new Header(entry.getKey(), entry.getValue()));
                });
            } catch (Exception e) {
                // Failures while fetching version info or building the anonymous headers are both
                // reported as an application-under-test error for the full URL.
                throw new ApplicationUnderTestException("Unable to collect version information for " + fullUrl, e);
            }
            // Then handle if we have that information, this is the authorization part
            // COGNITO AUTH
            if (request.authorization instanceof CLT20ODCAwsCognitoAuthentication) {
                // A new login happens when reuse is off or nothing is stored yet for authUrl.
                // Otherwise the headers and cookies of the stored request are reused.
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    AuthenticationHelper<CLT20ODCAwsCognitoAuthentication> helper = new CognitoHelper(client);
                    helper.authenticate((CLT20ODCAwsCognitoAuthentication) request.authorization, request);
                    // get Authorization header
                    Optional<Header> header = request.headers.stream().filter(h -> h.key.toLowerCase().equals("authorization")).findAny();
                    if (!header.isPresent())
                        throw new OutSystemsActionPackException("Unable to authenticate");

                    request.cookies = new ArrayList<>(); // Empty cookies
                    // Only the Authorization header is kept, and all cookies are cleared, so the
                    // request carries just the token.
                    request.headers = new ArrayList<>(List.of(header.get())); // Make list with only authorization header

                    // The request is stored together with its headers and cookies, and later
                    // requests with reuse enabled copy them from here.
                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);

                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    // The copied headers and cookies carry the earlier login, and the
                    // authorization object is replaced by NoAuthentication.
                    request.authorization = new NoAuthentication();
                }
            // DEFAULT LOGIN
            } else if (request.authorization instanceof CLT20OS11DefaultLoginAuthentication) {
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                // There is no reuse branch for default login. Both cases rebuild headers and
                // cookies from the nr1/nr2 cookies still held in the shared cookie manager.
                if (shouldAuthenticate) {
                    AuthenticationHelper<CLT20OS11DefaultLoginAuthentication> helper = new LoginHelper(client, cookieManager);
                    helper.authenticate((CLT20OS11DefaultLoginAuthentication)request.authorization, request);
                    ctx.addPreviousRequest(authUrl, request);
                }
                placeAuthenticationOnRequest(request, cookieManager);
            // OKTA
            } else if (request.authorization instanceof CLT20OS11OktaAuthentication) {
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    AuthenticationHelper<CLT20OS11OktaAuthentication> helper = new OktaLoginHelper(client, cookieManager);
                    helper.authenticate((CLT20OS11OktaAuthentication) request.authorization, request);
                    // If several cookies share a prefix, any one of them may be picked. A value
                    // containing "anonymous", in any case, is treated as a failed login.
                    HttpCookie nr1Cookie = cookieManager.getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("nr1")).findAny().orElse(null);
                    HttpCookie nr2Cookie = cookieManager.getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("nr2")).findAny().orElse(null);
                    if (nr1Cookie == null || nr2Cookie == null || nr1Cookie.getValue().toLowerCase().contains("anonymous"))
                        throw new OutSystemsActionPackException("Unable to authenticate. Please validate the credentials, the Login viewname and the Login URL and try again.");

                    request.headers = new ArrayList<>();
                    request.cookies = new ArrayList<>();
                    // Unlike placeAuthenticationOnRequest, every cookie from the store is kept.
                    // The nr1 and nr2 values are also added under the fixed names nr1Users and
                    // nr2Users.
                    cookieManager.getCookieStore().getCookies().forEach(cookie -> request.cookies.add(new Cookie(cookie.getName(), cookie.getValue())));
                    List<Map.Entry<String, String>> authHeaders = AuthenticationUtility.createAuthHeaders(nr1Cookie.getValue(), nr2Cookie.getValue());
                    authHeaders.forEach(header -> request.headers.add(new Header(header.getKey(), header.getValue())));
                    request.cookies.add(new Cookie("nr1Users", nr1Cookie.getValue()));
                    request.cookies.add(new Cookie("nr2Users", nr2Cookie.getValue()));

                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);
                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    request.authorization = new NoAuthentication();
                }
            // OIDC OKTA
            } else if (request.authorization instanceof CLT20OS11OktaOIDCAuthentication) {
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    AuthenticationHelper<CLT20OS11OktaOIDCAuthentication> helper = new OIDCLoginHelper(client, cookieManager);
                    helper.authenticate((CLT20OS11OktaOIDCAuthentication) request.authorization, request);
                    placeAuthenticationOnRequest(request, cookieManager);

                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);
                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    request.authorization = new NoAuthentication();
                }
            // CUSTOM LOGIN
            } else if (request.authorization instanceof CustomLoginAuthentication customAuth) {
                boolean shouldAuthenticate = !request.reuseAuthentication || !ctx.hasRequestAuthentication(authUrl);
                if (shouldAuthenticate) {
                    CustomLoginController loginController = new CustomLoginController();
                    // The custom login instance is created for the context's project and writes
                    // its session cookies into the shared cookie manager, where
                    // placeAuthenticationOnRequest reads them.
                    loginController.createLoginInstance(ctx.getProjectId(), customAuth).login(cookieManager);
                    placeAuthenticationOnRequest(request, cookieManager);

                    ctx.addPreviousRequest(authUrl, request);
                } else {
                    SendableRequest previousRequest = ctx.getPreviousRequest(authUrl);
                    request.headers = previousRequest.headers;
                    request.cookies = previousRequest.cookies;
                    request.authorization = new NoAuthentication();
                }
            }
        }

        ApiResponse apiResponse = new ApiResponse();

        // The proxy settings are applied whether or not proxying is enabled for API requests. The
        // flag is passed to applyProxyForUri.
        ProxySettings proxySettings = ctx.getPreferences().securitySettings.proxySettings;

        ProxyController proxyController = new ProxyController(proxySettings);
        proxyController.applyProxyForUri(proxySettings.isEnabledForAPIRequests);

        // A null protocol is handled as plain HTTP. SOAP 1.1 and 1.2 go through a java.net Proxy,
        // and any other protocol sends nothing, so the empty ApiResponse is returned.
        if(request.protocol != Protocol.HTTP && request.protocol != null) {
            if(request.protocol == Protocol.SOAP1_1 || request.protocol == Protocol.SOAP1_2) {
                Proxy proxy = proxyController.getSOAPProxy();
                apiResponse = RequestToSpecification.callSoapWebService(request, ctx, proxy);
            }
        } else {
            RequestSpecification spec = RequestToSpecification.fromHTTPRequest(request, ctx);

            // Reuse proxy specification created above
            ProxySpecification proxySpecification = proxyController.getRestProxy();
            if(proxySpecification != null) spec.proxy(proxySpecification);

            // Both timeouts default to 60000 ms and are passed as Apache HttpClient parameters
            // through the REST-assured config.
            int connectionTimeout = Starter.config.getInteger("http.connection.timeout", 60000);
            int socketTimeout = Starter.config.getInteger("http.socket.timeout", 60000);
            RestAssuredConfig newConfig = RestAssured.config()
                    .httpClient(HttpClientConfig.httpClientConfig()
                            .setParam("http.socket.timeout", socketTimeout)
                            .setParam("http.connection.timeout", connectionTimeout));
            spec.config(newConfig);

            if (ctx.getPreferences().securitySettings.certificateSettings.sslCheckingDisabled) {
                // When the preferences disable SSL checking, REST-assured accepts any certificate
                // and host name.
                spec.relaxedHTTPSValidation();
            }

            // Execute request
            Response response = spec.request(Method.valueOf(request.method.name()), request.path);

            apiResponse.statusLine = response.getStatusLine();
            apiResponse.statusCode = response.getStatusCode();

            apiResponse.body = new Body();
            apiResponse.body.contentType = response.getContentType();
            apiResponse.body.content = response.getBody().asString();

            List<Header> headers = new ArrayList<>();
            response.getHeaders().forEach(header -> {
                Header h = new Header();
                h.key = header.getName();
                h.value = header.getValue();
                headers.add(h);
            });
            apiResponse.headers = headers;

            List<Cookie> cookies = new ArrayList<>();
            response.getDetailedCookies().forEach(cookie -> {
                Cookie cookieObject = new Cookie();
                cookieObject.name = cookie.getName();

                if(cookie.hasValue()) cookieObject.value = cookie.getValue();
                if(cookie.hasComment()) cookieObject.comment = cookie.getComment();
                // The expiry date is stored as epoch milliseconds in text form.
                if(cookie.hasExpiryDate()) cookieObject.expiryDate = String.valueOf(cookie.getExpiryDate().getTime());
                if(cookie.hasDomain()) cookieObject.domain = cookie.getDomain();
                if(cookie.hasPath()) cookieObject.path = cookie.getPath();
                if(cookie.hasVersion()) cookieObject.version = cookie.getVersion();
                // Max-age is narrowed from long to int.
                if(cookie.hasMaxAge()) cookieObject.maxAge = (int) cookie.getMaxAge();

                cookieObject.isSecured = cookie.isSecured();
                cookieObject.isHttpOnly = cookie.isHttpOnly();

                cookies.add(cookieObject);
            });
            apiResponse.cookies = cookies;

            apiResponse.timeMs = response.getTimeIn(TimeUnit.MILLISECONDS);
            apiResponse.sessionId = response.getSessionId();
        }
        boolean storeResponseCookies = true;
        if (storeResponseCookies) {
            // Cookies are stored under a URI made of the request scheme and baseUrl only. This
            // also covers cookies returned by SOAP calls.
            URI uri = new URIBuilder()
                    .setScheme(request.scheme)
                    .setHost(request.baseUrl)
                    .build();
            // Replace stored cookies with the ones from the response
            apiResponse.cookies.forEach(cookie -> {
                // A stored cookie with the same name is removed first, so the new value replaces
                // it instead of sitting next to it. Only name and value are stored, and domain,
                // path and expiry are not carried over.
                Optional<HttpCookie> presentCookie = ctx.getCookieManager().getCookieStore().get(uri).stream()
                        .filter(c -> c.getName().equals(cookie.name)).findFirst();
                if (presentCookie.isPresent())
                    ctx.getCookieManager().getCookieStore().remove(uri, presentCookie.get());

                ctx.getCookieManager().getCookieStore().add(uri, new HttpCookie(cookie.name, cookie.value));
            });
        }

        return apiResponse;
    }

    /**
     * Requires a prior login that put nr1* and nr2* cookies into the cookie manager. It replaces
     * the request's cookies with just those two, and its headers with the auth headers derived
     * from their values.
     */
    private static void placeAuthenticationOnRequest(SendableRequest request, CookieManager cookieManager) {
        HttpCookie nr1Cookie = cookieManager.getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("nr1")).findAny().orElse(null);
        HttpCookie nr2Cookie = cookieManager.getCookieStore().getCookies().stream().filter(c -> c.getName().startsWith("nr2")).findAny().orElse(null);

        // A missing cookie, or an nr1 value containing "anonymous", means the session is still
        // anonymous, so the login is reported as failed.
        if (nr1Cookie == null || nr2Cookie == null || nr1Cookie.getValue().toLowerCase().contains("anonymous"))
            throw new OutSystemsActionPackException("Unable to authenticate. Please validate the credentials, the Login viewname and the Login URL and try again.");
        request.cookies = new ArrayList<>();
        request.headers = new ArrayList<>();

        request.cookies.add(new Cookie(nr1Cookie.getName(), nr1Cookie.getValue()));
        request.cookies.add(new Cookie(nr2Cookie.getName(), nr2Cookie.getValue()));

        List<Map.Entry<String, String>> authHeaders = AuthenticationUtility.createAuthHeaders(nr1Cookie.getValue(), nr2Cookie.getValue());
        authHeaders.forEach(header -> request.headers.add(new Header(header.getKey(), header.getValue())));
    }
}
