package nl.zaldelor.iban;

import java.util.Optional;

/**
 * <p>This class wraps {@link CountryCodes} and provides meaningful names for the lookup fields.</p>
 */
public class IBANFields {

    /**
     * Extracts the bank identifier of the specified IBAN.
     *
     * @param iban the IBAN whose bank identifier will be extracted.
     * @return The bank identifier, if present.
     */
    public static Optional<String> getBankIdentifier(IBAN iban) {
        // ofNullable turns a null from CountryCodes into an empty Optional, so callers never
        // receive null.
        return Optional.ofNullable(CountryCodes.getBankIdentifier(iban));
    }

    /**
     * Extracts the branch identifier of the specified IBAN.
     *
     * @param iban the IBAN whose branch identifier will be extracted.
     * @return The branch identifier, if present.
     */
    public static Optional<String> getBranchIdentifier(IBAN iban) {
        return Optional.ofNullable(CountryCodes.getBranchIdentifier(iban));
    }

    /**
     * This is a holder of static methods only, so it cannot be instantiated.
     */
    private IBANFields() {
    }
}
