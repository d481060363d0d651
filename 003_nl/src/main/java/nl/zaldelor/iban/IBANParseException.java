package nl.zaldelor.iban;

/**
 * Thrown when the input does not adhere to the structure of an IBAN. This
 * indicates a problem with the input (like, it's got an extra character).
 */
public class IBANParseException extends IBANException {

    /**
     * The serial version uid.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only this package can create it. failedInput holds the text that failed to parse.
     */
    IBANParseException(String message, CharSequence failedInput) {
        super(message, failedInput);
    }
}
