package nl.zaldelor.iban;

/**
 * Base class for all IBAN-specific exceptions.
 */
public abstract class IBANException extends IllegalArgumentException {

    /**
     * The serial version uid.
     */
    private static final long serialVersionUID = 1L;

    private final String failedInput;

    IBANException(String message, CharSequence failedInput) {
        super(message);
        // The input is stored as a String, so a mutable CharSequence changed later does not alter
        // it. A null input stays null.
        this.failedInput = failedInput == null ? null : failedInput.toString();
    }

    /**
     * An IBANException may have been thrown while parsing an IBAN from a String. If that is the case, this method
     * returns the String that was being parsed.
     * <p/>
     * If this exception was not thrown as part of an IBAN parse operation, this method returns null.
     *
     * @return The String that was being parsed, or null.
     */
    public final CharSequence getFailedInput() {
        return failedInput;
    }
}
