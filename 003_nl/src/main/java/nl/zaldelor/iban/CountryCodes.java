package nl.zaldelor.iban;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>The country-specific IBAN formats of the ISO 13616 IBAN registry: for each country code the
 * structure of the BBAN (from which the IBAN length follows) and the positions of the bank and
 * branch identifiers within the BBAN.</p>
 * <p>The BBAN structure is written in the registry notation: a length followed by {@code !} (fixed
 * length) and a character class, {@code n} for digits, {@code a} for upper case letters and
 * {@code c} for upper case letters and digits. Identifier positions are 1-based and inclusive
 * within the BBAN, as in the registry; {@code 0, 0} means the registry defines no such
 * identifier.</p>
 */
public final class CountryCodes {

    /**
     * One structure part is a length, '!' and a class letter. find() skips any text between
     * matching parts, so such text adds neither length nor pattern.
     */
    private static final Pattern STRUCTURE_PART = Pattern.compile("(\\d+)!([nac])");

    /**
     * Filled only by add in the static block and only read afterwards.
     */
    private static final Map<String, CountryFormat> FORMATS = new HashMap<>();

    static {
        // Worked example: 4 + 4 + 12 = 20 BBAN characters, so an AD IBAN is 24 long. The bank is
        // BBAN 1-4 and the branch is 5-8.
        add("AD", "4!n4!n12!c", 1, 4, 5, 8);
        add("AE", "3!n16!n", 1, 3, 0, 0);
        add("AT", "5!n11!n", 1, 5, 0, 0);
        add("AZ", "4!a20!c", 1, 4, 0, 0);
        add("BA", "3!n3!n8!n2!n", 1, 3, 4, 6);
        add("BE", "3!n7!n2!n", 1, 3, 0, 0);
        add("BG", "4!a4!n2!n8!c", 1, 4, 5, 8);
        add("BH", "4!a14!c", 1, 4, 0, 0);
        add("CH", "5!n12!c", 1, 5, 0, 0);
        add("CY", "3!n5!n16!c", 1, 3, 4, 8);
        add("CZ", "4!n6!n10!n", 1, 4, 0, 0);
        add("DE", "8!n10!n", 1, 8, 0, 0);
        add("DK", "4!n9!n1!n", 1, 4, 0, 0);
        add("EE", "2!n2!n11!n1!n", 1, 2, 0, 0);
        add("ES", "4!n4!n1!n1!n10!n", 1, 4, 5, 8);
        add("FI", "3!n11!n", 1, 3, 0, 0);
        add("FO", "4!n9!n1!n", 1, 4, 0, 0);
        add("FR", "5!n5!n11!c2!n", 1, 5, 6, 10);
        add("GB", "4!a6!n8!n", 1, 4, 5, 10);
        add("GI", "4!a15!c", 1, 4, 0, 0);
        add("GL", "4!n9!n1!n", 1, 4, 0, 0);
        add("GR", "3!n4!n16!c", 1, 3, 4, 7);
        add("HR", "7!n10!n", 1, 7, 0, 0);
        add("HU", "3!n4!n1!n15!n1!n", 1, 3, 4, 7);
        add("IE", "4!a6!n8!n", 1, 4, 5, 10);
        add("IL", "3!n3!n13!n", 1, 3, 4, 6);
        // The bank identifier starts after the leading letter, at BBAN position 2.
        add("IT", "1!a5!n5!n12!c", 2, 6, 7, 11);
        add("KW", "4!a22!c", 1, 4, 0, 0);
        add("LI", "5!n12!c", 1, 5, 0, 0);
        add("LT", "5!n11!n", 1, 5, 0, 0);
        add("LU", "3!n13!c", 1, 3, 0, 0);
        add("LV", "4!a13!c", 1, 4, 0, 0);
        add("MC", "5!n5!n11!c2!n", 1, 5, 6, 10);
        add("ME", "3!n13!n2!n", 1, 3, 0, 0);
        add("MK", "3!n10!c2!n", 1, 3, 0, 0);
        add("MT", "4!a5!n18!c", 1, 4, 5, 9);
        add("NL", "4!a10!n", 1, 4, 0, 0);
        add("NO", "4!n6!n1!n", 1, 4, 0, 0);
        // Bank 0, 0, so getBankIdentifier and getBranchIdentifier both return null for PL.
        add("PL", "8!n16!n", 0, 0, 0, 0);
        add("PT", "4!n4!n11!n2!n", 1, 4, 5, 8);
        add("RO", "4!a16!c", 1, 4, 0, 0);
        add("RS", "3!n13!n2!n", 1, 3, 0, 0);
        add("SA", "2!n18!c", 1, 2, 0, 0);
        add("SE", "3!n16!n1!n", 1, 3, 0, 0);
        add("SI", "5!n8!n2!n", 1, 5, 0, 0);
        add("SK", "4!n6!n10!n", 1, 4, 0, 0);
        add("SM", "1!a5!n5!n12!c", 2, 6, 7, 11);
        add("TR", "5!n1!n16!c", 1, 5, 0, 0);
        add("VA", "3!n15!n", 1, 3, 0, 0);
    }

    /**
     * Turns the structure into an anchored-by-matches() regex and a length. Example: "4!a10!n"
     * gives [A-Z]{4}[0-9]{10}, with BBAN length 14 and IBAN length 18.
     */
    private static void add(String countryCode, String bbanStructure, int bankFrom, int bankTo, int branchFrom, int branchTo) {
        StringBuilder regex = new StringBuilder();
        int bbanLength = 0;
        Matcher part = STRUCTURE_PART.matcher(bbanStructure);
        while (part.find()) {
            int length = Integer.parseInt(part.group(1));
            bbanLength += length;
            switch (part.group(2)) {
                case "n":
                    regex.append("[0-9]");
                    break;
                case "a":
                    regex.append("[A-Z]");
                    break;
                // 'c' is the only class left by STRUCTURE_PART, and it allows upper case letters
                // and digits.
                default:
                    regex.append("[A-Z0-9]");
                    break;
            }
            regex.append('{').append(length).append('}');
        }
        // Adds 4 for the country code and check digits. A second add for the same code replaces
        // the first entry.
        FORMATS.put(countryCode, new CountryFormat(bbanLength + 4, Pattern.compile(regex.toString()),
                bankFrom, bankTo, branchFrom, branchTo));
    }

    /**
     * @param countryCode a two letter country code.
     * @return whether the registry defines an IBAN format for the country.
     */
    static boolean isKnownCountryCode(String countryCode) {
        return FORMATS.containsKey(countryCode);
    }

    /**
     * @param countryCode a known two letter country code.
     * @return the length of an IBAN of that country, country code and check digits included.
     */
    static int getLengthForCountryCode(String countryCode) {
        // An unknown code gives a NullPointerException; valueOf checks isKnownCountryCode first.
        return FORMATS.get(countryCode).length;
    }

    /**
     * @param countryCode a known two letter country code.
     * @param bban        the BBAN part of an IBAN (everything after the check digits).
     * @return whether the BBAN follows the country's BBAN structure.
     */
    static boolean matchesBbanStructure(String countryCode, String bban) {
        return FORMATS.get(countryCode).bbanPattern.matcher(bban).matches();
    }

    /**
     * Extracts the bank identifier of the specified IBAN.
     *
     * @param iban the IBAN whose bank identifier will be extracted.
     * @return the bank identifier, or null if the country's format has none.
     */
    public static String getBankIdentifier(IBAN iban) {
        // Every IBAN is built by valueOf, which refuses unknown countries, so format is never null
        // here.
        CountryFormat format = FORMATS.get(iban.getCountryCode());
        return extract(iban, format.bankFrom, format.bankTo);
    }

    /**
     * Extracts the branch identifier of the specified IBAN.
     *
     * @param iban the IBAN whose branch identifier will be extracted.
     * @return the branch identifier, or null if the country's format has none.
     */
    public static String getBranchIdentifier(IBAN iban) {
        CountryFormat format = FORMATS.get(iban.getCountryCode());
        return extract(iban, format.branchFrom, format.branchTo);
    }

    /**
     * Only from is tested: a 0 start marks a missing identifier. Example, GB bank 1-4:
     * substring(4, 8), the four characters after the check digits.
     */
    private static String extract(IBAN iban, int from, int to) {
        if (from == 0) {
            return null;
        }
        // BBAN positions are 1-based and inclusive; the BBAN starts after the four characters of
        // country code and check digits.
        return iban.toPlainString().substring(from + 3, to + 4);
    }

    /**
     * Derived once in add. The positions are relative to the BBAN, while length counts the whole
     * IBAN.
     */
    private static final class CountryFormat {
        private final int length;
        private final Pattern bbanPattern;
        private final int bankFrom;
        private final int bankTo;
        private final int branchFrom;
        private final int branchTo;

        private CountryFormat(int length, Pattern bbanPattern, int bankFrom, int bankTo, int branchFrom, int branchTo) {
            this.length = length;
            this.bbanPattern = bbanPattern;
            this.bankFrom = bankFrom;
            this.bankTo = bankTo;
            this.branchFrom = branchFrom;
            this.branchTo = branchTo;
        }
    }

    /**
     * Only static members; never instantiated.
     */
    private CountryCodes() {
    }
}
