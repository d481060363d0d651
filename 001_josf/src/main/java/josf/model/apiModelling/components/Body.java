/*
 * Request or response payload as text, with its content type and body type.
 */
package josf.model.apiModelling.components;

public class Body {
    public String content;
    public String contentType;
    public String bodyType;
}
