/*
 * Fills caller-supplied templates and produces single random values, a boolean and a UUID, through
 * a Faker obtained from FakerUtility.createFaker with a null locale on each call. The template
 * methods pass the caller's text straight to Faker, where '#' stands for a digit and '?' for a
 * letter. Other characters stay as written. Each method returns its result as a string.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

public class FakerFakeValuesFunctions extends FunctionalTestData {

    public FakerFakeValuesFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns a string with the '#' characters in the parameter replaced with random digits between 0-9 inclusive.", name = "${random.value.numerify(value)}")
    public String numerify(String value) {
        // For example, "AB-###" could become "AB-402"; any '?' is left untouched here.
        return FakerUtility.createFaker(null).numerify(value);
    }

    @JosfFunction(description = "Returns a string with the '?' characters in the parameter replaced with random lowercase alphabetic characters.", name = "${random.value.letterifyLower(value)}")
    public String letterifyLower(String value) {
        // The boolean selects the case: false gives lowercase letters, so "??-1" might become
        // "kq-1".
        return FakerUtility.createFaker(null).letterify(value, false);
    }

    @JosfFunction(description = "Returns a string with the '?' characters in the parameter replaced with random UPPERCASE alphabetic characters.", name = "${random.value.letterifyUpper(value)}")
    public String letterifyUpper(String value) {
        return FakerUtility.createFaker(null).letterify(value, true);
    }

    @JosfFunction(description = "Returns a string and applies both numerify(#) and letterifyLower(?).", name = "${random.value.bothifyLower(value)}")
    public String bothifyLower(String value) {
        // Replaces both kinds of placeholder in one pass, so "#?" might become "7d", with
        // lowercase letters because of false.
        return FakerUtility.createFaker(null).bothify(value, false);
    }

    @JosfFunction(description = "Returns a string and applies both numerify(#) and letterifyUpper(?).", name = "${random.value.bothifyUpper(value)}")
    public String bothifyUpper(String value) {
        return FakerUtility.createFaker(null).bothify(value, true);
    }

    @JosfFunction(description = "Returns a true of false.", name = "${random.value.boolean()}")
    public String randomBool() {
        // String.valueOf turns the boolean into the text "true" or "false".
        return String.valueOf(FakerUtility.createFaker(null).bool().bool());
    }

    @JosfFunction(description = "Returns a UUID.", name = "${random.value.uuid()}")
    public String randomUuid() {
        return String.valueOf(FakerUtility.createFaker(null).internet().uuid());
    }

}
