package nl.zaldelor.iban;

/**
 * Thrown when the input does not contain a known country code.
 */
public class UnknownCountryCodeException extends IBANException {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 2L;

    /**
     * The message is fixed, and the rejected input stays available through getFailedInput.
     */
    UnknownCountryCodeException(String failedInput) {
        super("Unknown country code in input", failedInput);
    }
}
