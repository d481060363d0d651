/*
 * Describes an API endpoint that points to its host through apiHostId. SendableRequest.create
 * reads only its method, path and action; the resource's own parameters, cookies, headers,
 * authorization, body and protocol are not read there.
 */
package josf.model.apiModelling;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.restassured.http.Method;

import java.util.List;

import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Parameter;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.Authorization;

public class Resource {
    public String id;
    @JsonIgnoreProperties(ignoreUnknown = true)
    public String apiHostId;

    public String title;
    public String description;

    /**
     * HTTP verb taken from REST Assured's Method enum.
     */
    public Method method;
    public String path;

    public List<Parameter> parameters;
    public List<Cookie> cookies;
    public List<Header> headers;
    public Authorization authorization;
    public Body body;

    public List<String> tags;
    public Protocol protocol;

    public String action;

}
