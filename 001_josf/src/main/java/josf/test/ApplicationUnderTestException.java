/*
 * Checked exception for failures in the application under test; its four constructors pass message
 * and cause straight to Exception. TestContext throws it when an asked-for response, report or
 * authentication request is absent.
 */
package josf.test;

/**
 * Generic AUT Exception.
 */
public class ApplicationUnderTestException extends Exception {

    public ApplicationUnderTestException() {
        super();
    }

    public ApplicationUnderTestException(String message) {
        super(message);
    }

    public ApplicationUnderTestException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationUnderTestException(Throwable cause) {
        super(cause);
    }

}
