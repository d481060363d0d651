/*
 * Generates a Dutch-style test IBAN; the three public iban overloads only forward their arguments
 * to ibanGenerator. It draws nine random digits until they pass the eleven-check, pads them to a
 * ten-digit account number and takes a bank code and format flag from the parameters. getBIC then
 * computes the "NL" prefix and two mod-97 check digits, which are placed in front of the bank code
 * and account.
 */
package nl.sellavik.test.data.functions.testdata;

import josf.test.TestContext;

import nl.zaldelor.iban.IBAN;
import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

/**
 * The Class IbanGeneratorFunctions.
 */
public class IbanGeneratorFunctions extends FunctionalTestData {

    public IbanGeneratorFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Generates an unformatted, eleven-check validated TEST IBAN code.", name = "${iban()}")
    public String iban() {
        return ibanGenerator();
    }

    @JosfFunction(description = "Generates an formatted, eleven-check validated TEST IBAN code by adding \"F\" as the formatting toggle.", name = "${iban(F)}")
    public String iban(String format) {
        return ibanGenerator(format);
    }

    @JosfFunction(description = "Generates an formatted, eleven-check validated TEST IBAN code by adding \"F\" as the formatting toggle.", name = "${iban(ABNA, F)}")
    public String iban(String bank, String format) {
        return ibanGenerator(bank, format);
    }

    /**
     * IBAN: Eleven-check
     *
     * @return the string
     */
    private String ibanGenerator(String... params) {
        boolean success = false;
        StringBuilder accountNumber = new StringBuilder();
        while (!success) {
            accountNumber = new StringBuilder();
            // Each attempt builds a fresh nine-digit string, and the loop repeats until
            // elevenCheckBank accepts it. For example, "123456789" passes and becomes the account
            // "0123456789".
            for (int i = 0; i < 9; i++) {
                int y = (int) Math.floor(Math.random() * 10);
                accountNumber.append(y);
            }
            if (elevenCheckBank(accountNumber.toString())) {
                success = true;
                // Padding happens after the check, so the weights 9 to 1 apply only to the nine
                // drawn digits.
                while (accountNumber.length() < 10) {
                    accountNumber.insert(0, 0);
                }
            }
        }
        String bank = "TEST";
        boolean format = false;
        if (params.length > 0) {
            for (String param : params) {
                // Later parameters overwrite earlier ones. Any four-letter token, uppercased after
                // trimming, becomes the bank code, "f" in either case turns on formatting, and
                // everything else is ignored. Without parameters the bank is "TEST".
                if (param.trim().toUpperCase().matches("[A-Z]{4}")) {
                    bank = param.trim().toUpperCase();
                } else if (param.trim().equalsIgnoreCase("f")) {
                    format = true;
                }
            }
        }
        String bankCode = getBIC(accountNumber.toString(), bank);
        if (format) {
            // The formatted string comes from the IBAN library's valueOf and toString. The
            // unformatted result is the plain concatenation.
            return IBAN.valueOf(bankCode + accountNumber).toString();
        }
        return bankCode + accountNumber;
    }

    private boolean elevenCheckBank(String accountNr) {
        int sum = 0;
        int loop = 0;
        // The weights run from 9 for the first digit down to 1 for the ninth. For "123456789" the
        // sum is 165, which is divisible by 11.
        for (int i = 9; i > 0; i--) {
            int a = Integer.parseInt(accountNr.substring(loop, loop + 1));
            sum += a * i;
            loop++;
        }
        int rest = sum % 11;
        return rest == 0;
    }

    private String getBIC(String accountNr, String bank) {
        String land = "NL";
        // Bank and account are moved in front of the country code, letters are converted to
        // numbers via charAt minus 55, and "00" is appended in the check-digit position. With this
        // mapping "TEST" becomes "29142829" and "NL" becomes "2321".
        String rearranged = bank + accountNr + land;
        StringBuilder numericForm = new StringBuilder();
        for (int i = 0; i < rearranged.length(); i++) {
            String a = rearranged.substring(i, i + 1);
            if (a.matches("[A-Z]")) {
                numericForm.append(rearranged.charAt(i) - 55);
            } else {
                numericForm.append(a);
            }
        }
        numericForm.append("00");
        String bic = land + getVerificationNumber(numericForm.toString());
        return bic + bank;
    }

    private String getVerificationNumber(String aNumStr) {
        // 98 minus a remainder of 0 to 96 gives 2 to 98. Single digits are padded, so a remainder
        // of 91 gives "07".
        String verificationNumber = String.valueOf(98 - modulo(aNumStr));
        if (verificationNumber.length() < 2) {
            verificationNumber = "0" + verificationNumber;
        }
        return verificationNumber;
    }

    private int modulo(String aNumStr) {
        StringBuilder tmp = new StringBuilder();

        // The numeric form is too long for an int, so it is reduced digit by digit. The running
        // remainder (at most 96) gets the next digit appended and is taken modulo 97 again; for
        // example, "123" goes 1, 12, then 123 % 97 = 26.
        for (int i = 0; i < aNumStr.length(); i++) {
            tmp.append(aNumStr.charAt(i));
            int r = Integer.parseInt(tmp.toString()) % 97;
            tmp = new StringBuilder(String.valueOf(r));
        }
        return Integer.parseInt(tmp.toString());
    }
}
