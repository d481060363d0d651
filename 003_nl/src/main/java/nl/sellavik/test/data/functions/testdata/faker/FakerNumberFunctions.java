/*
 * Returns random numbers as strings for test data, and parses any numeric arguments from their
 * text form first. Each method asks FakerUtility.createFaker(null) for a faker and calls its
 * number provider. Where the provider returns a number, the method turns it into a String.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

public class FakerNumberFunctions extends FunctionalTestData {

    public FakerNumberFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(name = "${random.number.digit()}", description = "Returns a digit from 0-9 inclusive.")
    public String digit() {
        // The provider's digit() already returns a String, so unlike the other methods this one
        // needs no conversion.
        return FakerUtility.createFaker(null).number().digit();
    }

    @JosfFunction(name = "${random.number.digitNotZero()}", description = "Returns a digit from 1-9 inclusive.")
    public String digitNotZero() {
        return String.valueOf(FakerUtility.createFaker(null).number().randomDigitNotZero());
    }

    @JosfFunction(name = "${random.number()}", description = "Returns a number.")
    public String number() {
        return String.valueOf(FakerUtility.createFaker(null).number().randomNumber());
    }

    @JosfFunction(name = "${random.number(numberOfDigits)}", description = "Returns a number with length based on 'numberOfDigits'.")
    public String number(String numberOfDigits) {
        // Integer.parseInt throws NumberFormatException for text such as "5a", for blank input and
        // for values beyond the int range, so a bad argument fails the call.
        final int numberOfDigitsInt = Integer.parseInt(numberOfDigits);
        // With strict set to true the result has exactly that many digits, so "3" gives a value
        // from 100 to 999.
        return String.valueOf(FakerUtility.createFaker(null).number().randomNumber(numberOfDigitsInt, true));
    }

    @JosfFunction(name = "${random.number.NonStrict(numberOfMaxDigits)}", description = "Returns a number with a max length based on 'numberOfMaxDigits'.")
    public String numberNonStrict(String numberOfMaxDigits) {
        final int numberOfDigitsInt = Integer.parseInt(numberOfMaxDigits);
        // With strict set to false fewer digits are allowed, so "3" can give anything from 0 to
        // 999.
        return String.valueOf(FakerUtility.createFaker(null).number().randomNumber(numberOfDigitsInt, false));
    }

    @JosfFunction(name = "${random.number.double(maxNumberOfDecimals, min, max)}", description = "Returns a double with decimals based on 'maxNumberOfDecimals' between given 'min' and 'max'.")
    public String randomDouble(String maxNumberOfDecimals, String min, String max) {
        final int maxNumberOfDecimalsInt = Integer.parseInt(maxNumberOfDecimals);
        // min and max are parsed as whole numbers, so "1.5" throws NumberFormatException even
        // though the result is a double.
        final long minLong = Long.parseLong(min);
        final long maxLong = Long.parseLong(max);

        // String.valueOf on a double writes values of 10^7 or more in E notation, so 12345678.5
        // becomes "1.23456785E7", and a value such as 2.50 prints as 2.5.
        return String.valueOf(FakerUtility.createFaker(null).number().randomDouble(
                maxNumberOfDecimalsInt, minLong, maxLong));
    }
}
