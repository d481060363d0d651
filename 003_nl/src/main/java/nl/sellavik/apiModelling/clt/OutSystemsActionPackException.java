/*
 * Unchecked exception used for invalid URLs and failed version lookups.
 */
package nl.sellavik.apiModelling.clt;

public class OutSystemsActionPackException extends RuntimeException {
    public OutSystemsActionPackException() {
    }

    public OutSystemsActionPackException(String message) {
        super(message);
    }
}
