package nl.zaldelor.iban;

/**
 * <p>An immutable, validated International Bank Account Number (ISO 13616).</p>
 * <p>An IBAN is a two letter country code, two check digits and the country-specific BBAN
 * (Basic Bank Account Number). It is valid when the country is known, the length and the BBAN
 * structure match the country's format (see {@link CountryCodes}) and the ISO 7064 MOD 97-10 check
 * over the whole number gives 1.</p>
 */
public final class IBAN {

    /**
     * The IBAN in electronic format: no spaces.
     */
    private final String value;

    /**
     * Only valueOf calls this, so every instance holds a validated IBAN without spaces.
     */
    private IBAN(String value) {
        this.value = value;
    }

    /**
     * Parses and validates an IBAN, in electronic format ("NL91ABNA0417164300") or in paper format
     * ("NL91 ABNA 0417 1643 00"): spaces are ignored.
     *
     * @param input the IBAN.
     * @return the IBAN.
     * @throws IBANParseException          if the input is not structured as an IBAN of its country.
     * @throws UnknownCountryCodeException if the input does not start with a known country code.
     * @throws WrongChecksumException      if the input fails the check digit validation.
     */
    public static IBAN valueOf(String input) {
        if (input == null) {
            throw new IBANParseException("Input is null", null);
        }
        // Only spaces are removed. Tabs, dashes and lower case letters are refused by the next
        // check.
        String plain = input.replace(" ", "");
        if (!plain.matches("[A-Z0-9]*")) {
            throw new IBANParseException("Input must contain only upper case letters, digits and spaces", input);
        }
        // Four characters are needed before the country code and check digits can be read.
        if (plain.length() < 4) {
            throw new IBANParseException("Input is too short to be an IBAN", input);
        }
        String countryCode = plain.substring(0, 2);
        // The country is checked before the check digits, so an unknown code gives an
        // UnknownCountryCodeException whatever follows it.
        if (!CountryCodes.isKnownCountryCode(countryCode)) {
            throw new UnknownCountryCodeException(input);
        }
        // After the regex only ASCII digits can pass here, so parseInt below cannot fail.
        if (!Character.isDigit(plain.charAt(2)) || !Character.isDigit(plain.charAt(3))) {
            throw new IBANParseException("Check digits must be numeric", input);
        }
        int expectedLength = CountryCodes.getLengthForCountryCode(countryCode);
        if (plain.length() != expectedLength) {
            throw new IBANParseException(String.format("Input length %d does not match the length %d of an IBAN for country %s",
                    plain.length(), expectedLength, countryCode), input);
        }
        if (!CountryCodes.matchesBbanStructure(countryCode, plain.substring(4))) {
            throw new IBANParseException("The account number does not match the account number format of country " + countryCode, input);
        }
        // Check digits 00, 01 and 99 are never the outcome of the check digit calculation (98 minus a
        // remainder mod 97), even though 99 would pass the mod-97 test.
        int checkDigits = Integer.parseInt(plain.substring(2, 4));
        // mod97 runs only after length and structure have passed, so it sees only characters 0-9
        // and A-Z.
        if (checkDigits < 2 || checkDigits > 98 || mod97(plain) != 1) {
            throw new WrongChecksumException(input);
        }
        return new IBAN(plain);
    }

    /**
     * ISO 7064 MOD 97-10 over the IBAN: the first four characters are moved to the end, letters
     * become numbers (A = 10 ... Z = 35) and the remainder of the resulting number divided by 97
     * is returned.
     */
    private static int mod97(String iban) {
        // Example: "NL91ABNA0417164300" becomes "ABNA0417164300NL91".
        String rearranged = iban.substring(4) + iban.substring(0, 4);
        // Folding the remainder in per character keeps it at most 96 * 100 + 35 = 9635 before the
        // modulo, so a long never overflows and no big number is needed.
        long remainder = 0;
        for (int i = 0; i < rearranged.length(); i++) {
            // Radix 36 maps 0-9 to themselves and A-Z to 10-35.
            int digit = Character.digit(rearranged.charAt(i), 36);
            // A letter counts for two digits.
            remainder = (remainder * (digit > 9 ? 100 : 10) + digit) % 97;
        }
        return (int) remainder;
    }

    /**
     * @return the two letter country code.
     */
    public String getCountryCode() {
        return value.substring(0, 2);
    }

    /**
     * @return the IBAN in electronic format, without spaces, e.g. "NL91ABNA0417164300".
     */
    public String toPlainString() {
        return value;
    }

    /**
     * @return the IBAN in paper format, in groups of four characters separated by a space, e.g.
     * "NL91 ABNA 0417 1643 00".
     */
    @Override
    public String toString() {
        // The capacity is the length plus one space per group of four. For example, 18 characters
        // get 4 spaces, giving a capacity of 22.
        StringBuilder formatted = new StringBuilder(value.length() + value.length() / 4);
        for (int i = 0; i < value.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                formatted.append(' ');
            }
            formatted.append(value.charAt(i));
        }
        return formatted.toString();
    }
}
