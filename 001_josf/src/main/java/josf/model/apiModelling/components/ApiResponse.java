/*
 * Result of an API call: status line and code, body, headers, cookies, elapsed time in
 * milliseconds and session id. Unknown JSON properties are ignored.
 */
package josf.model.apiModelling.components;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResponse {
    public String statusLine;
    public int statusCode;
    public Body body;
    public List<Header> headers;
    public List<Cookie> cookies;
    public long timeMs;
    public String sessionId;
}
