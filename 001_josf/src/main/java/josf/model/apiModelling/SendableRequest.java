/*
 * Flattens a host, a resource and a request into one object that holds everything needed to send a
 * call. The static create method copies the scheme, base path, base URL and CLT flag from the
 * host. It takes method, path and action from the resource, and cookies, authorization, body,
 * parameters, headers and protocol from the request. The lists and objects are assigned by
 * reference, so changing them here also changes the source request.
 */
package josf.model.apiModelling;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.restassured.http.Method;

import java.io.IOException;
import java.util.List;

import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Parameter;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.Authorization;
import josf.test.TestContext;

public class SendableRequest {

    public String scheme;
    public String basePath;
    public String baseUrl;

    public Method method;
    public String path;
    @JsonIgnoreProperties
    public Authorization authorization;
    public Body body;

    public List<Parameter> parameters;
    public List<Cookie> cookies;
    public List<Header> headers;
    public Protocol protocol;
    public String action;

    /**
     * Starts as true and is not set by create, so a created request keeps true unless a caller
     * changes it afterwards.
     */
    public boolean reuseAuthentication = true;
    public boolean isCLT = false;

    public static SendableRequest create(Host apiHost, Resource apiResource, Request apiRequest, TestContext ctx) throws IOException {
        SendableRequest sr = new SendableRequest();
        sr.scheme = apiHost.activeScheme;
        sr.basePath = apiHost.basePath;
        sr.baseUrl = apiHost.baseUrl;
        sr.cookies = apiRequest.cookies;
        sr.method = apiResource.method;
        sr.path = apiResource.path;
        sr.authorization = apiRequest.authorization;
        sr.body = apiRequest.body;
        sr.parameters = apiRequest.parameters;
        sr.headers = apiRequest.headers;
        sr.protocol = apiRequest.protocol;
        sr.action = apiResource.action;
        sr.isCLT = apiHost.isCLT;
        return sr;
    }

}
