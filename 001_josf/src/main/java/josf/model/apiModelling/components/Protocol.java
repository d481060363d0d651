/*
 * Protocol of a request: plain HTTP, or SOAP 1.1 or 1.2.
 */
package josf.model.apiModelling.components;

public enum Protocol {
    HTTP,
    SOAP1_1,
    SOAP1_2
}
