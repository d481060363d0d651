package nl.zaldelor.iban;

/**
 * Thrown when the input fails checksum validation.
 */
public class WrongChecksumException extends IBANException {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 2L;

    /**
     * The message is fixed, and the rejected input stays available through getFailedInput.
     */
    WrongChecksumException(String failedInput) {
        super("Input failed checksum validation.", failedInput);
    }
}
