/*
 * Describes one saved API request that points to its resource through apiResourceId.
 * SendableRequest.create copies this request's cookies, authorization, body, parameters, headers
 * and protocol, but takes method, path and action from the resource.
 */
package josf.model.apiModelling;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Parameter;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.Authorization;
import josf.model.base.ApiPostCondition;
import josf.model.pageObjects.PageActionVariable;

import lombok.Getter;
import lombok.Setter;

public class Request {
    public String id;
    @JsonIgnoreProperties(ignoreUnknown = true)
    public String apiResourceId;
    public String title;
    public String description;

    public List<Parameter> parameters;
    public List<Cookie> cookies;
    public List<Header> headers;
    public Authorization authorization;
    public Body body;
    public Protocol protocol;

    /**
     * Lombok generates the getter and setter for this private list of variables, while every other
     * field is public and read directly.
     */
    @Getter
    @Setter
    private List<PageActionVariable> variableList;

    public ApiPostCondition postCondition;

}
