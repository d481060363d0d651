/*
 * Generates banking and card test data from the finance section of a Faker obtained through
 * FakerUtility.createFaker with a null locale. The parameterised overloads check their text
 * argument before calling Faker. On a bad value they throw IllegalArgumentException with a message
 * listing the accepted values.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import com.github.javafaker.CreditCardType;

import java.util.List;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

public class FakerFinanceFunctions extends FunctionalTestData {

    public FakerFinanceFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns a random IBAN based on random country code", name = "${random.finance.iban()}")
    public String iban() {
        return FakerUtility.createFaker(null).finance().iban();
    }

    @JosfFunction(description = "Returns a random IBAN based on country code", name = "${random.finance.iban(countryCode)}")
    public String iban(String countryCode) {
        // This whitelist is checked before Faker is called, and the same array is reused to build
        // the error message.
        String[] supportedCountryCodes = {"AL", "AD", "AT", "AZ", "BH", "BE", "BA", "BR", "BG", "CR", "HR", "CY", "DK", "DO", "EE", "FI", "FR", "GE", "DE", "GI", "GR", "GT", "HU", "IS", "IE", "IL", "IT", "JO", "KZ", "XK", "KW", "LV", "LB", "LI", "LT", "LU", "MK", "MT", "MR", "MU", "MD", "MC", "ME", "NL", "NO", "PK", "PS", "PL", "PT", "QA", "RO", "LC", "SM", "ST", "SA", "RS", "SK", "SI", "ES", "SE", "CH", "TL", "TN", "TR", "UA", "AE", "GB", "VG"};
        // Matching ignores the case of the input: "nl" becomes "NL" and is accepted. A null code
        // throws NullPointerException at toUpperCase before any check.
        if (List.of(supportedCountryCodes).contains(countryCode.toUpperCase())) {
            return FakerUtility.createFaker(null).finance().iban(countryCode.toUpperCase());
        }
        // The accepted codes print in List.toString form, e.g. "[AL, AD, ...]".
        throw new IllegalArgumentException("Invalid country code: " + countryCode + " supported country codes are: " + List.of(supportedCountryCodes).toString());
    }

    @JosfFunction(description = "Returns a random BIC, Business Identifier Code", name = "${random.finance.bic()}")
    public String bic() {
        return FakerUtility.createFaker(null).finance().bic();
    }

    @JosfFunction(description = "Returns a random credit card based on random credit card type", name = "${random.finance.creditCard()}")
    public String creditCard() {
        return FakerUtility.createFaker(null).finance().creditCard();
    }

    @JosfFunction(description = "Returns a random credit card based on credit card type", name = "${random.finance.creditCard(creditCardType)}")
    public String creditCard(String creditCardType) {
        CreditCardType type;
        try {
            // The enum lookup uses the upper-cased input, so lowercase names match the constant
            // names. A null type throws NullPointerException, which this catch does not convert.
            type = CreditCardType.valueOf(creditCardType.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Re-thrown with every CreditCardType constant listed, so the message shows the
            // accepted names.
            throw new IllegalArgumentException("Invalid credit card type: " + creditCardType + " supported credit card types are: " + List.of(CreditCardType.values()).toString());
        }
        return FakerUtility.createFaker(null).finance().creditCard(type);
    }
}
