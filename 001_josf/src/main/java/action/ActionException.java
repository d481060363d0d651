/*
 * Checked exception for a failed action, holding a short description and an optional inner
 * throwable that only its own toString uses.
 */
package action;

public class ActionException extends Exception {
    private String shortDescription;
    private Throwable innerThrowable;

    public ActionException(String shortDescription, Throwable innerThrowable) {
        this.shortDescription = shortDescription;
        this.innerThrowable = innerThrowable;
    }

    public ActionException(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * Builds the text from the description followed directly by the inner throwable's text, with
     * no separator; null parts are left out.
     */
    @Override
    public String toString() {
        StringBuilder message = new StringBuilder();
        if (shortDescription != null) message.append(shortDescription);
        if (innerThrowable != null) {
            message.append(innerThrowable.toString());
            if (innerThrowable.getMessage() != null) message.append(innerThrowable.toString());
        }

        return message.toString();
    }
}
