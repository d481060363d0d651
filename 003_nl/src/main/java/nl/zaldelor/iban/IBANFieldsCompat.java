package nl.zaldelor.iban;

/**
 * <p>This class wraps {@link CountryCodes} and provides meaningful names for the lookup fields. Unlike
 * {@link IBANFields}, this class returns plain values (or null) instead of Optionals.</p>
 */
public class IBANFieldsCompat {

    /**
     * Extracts the bank identifier of the specified IBAN.
     *
     * @param iban the IBAN whose bank identifier will be extracted.
     * @return The bank identifier, or null if not present.
     */
    public static String getBankIdentifier(IBAN iban) {
        // The CountryCodes result is passed through unchanged. Null here means the same as an
        // empty Optional from IBANFields.
        return CountryCodes.getBankIdentifier(iban);
    }

    /**
     * Extracts the branch identifier of the specified IBAN.
     *
     * @param iban the IBAN whose branch identifier will be extracted.
     * @return The branch identifier, or null if not present.
     */
    public static String getBranchIdentifier(IBAN iban) {
        return CountryCodes.getBranchIdentifier(iban);
    }

    /**
     * This is a holder of static methods only, so it cannot be instantiated.
     */
    private IBANFieldsCompat() {
    }
}
