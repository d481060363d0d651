/*
 * Generates random strings and numbers for test data. The string variants all go through rnd,
 * which draws letters and/or digits with RandomStringUtils and can apply a casing through
 * setCasing; the number methods use java.util.Random. Every method also stores its result in the
 * static randomString field, which all instances and threads share. setCasing reads that field, so
 * it has to run right after rnd has assigned it.
 */
package nl.sellavik.test.data.functions.testdata;

import java.util.Random;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Creates random test data
 */

public class RandomizerFunctions extends FunctionalTestData {
    /**
     * Holds whatever the most recent call on any instance produced, and is overwritten by the next
     * call.
     */
    private static String randomString;

    public RandomizerFunctions(TestContext ctx) {
        super(ctx);
    }
    /**
     * Creates alphanumeric random string with given bounds
     *
     * @param letters  boolean
     * @param numbers  boolean
     * @param params   of random text length and casing
     * @return the random string
     * @throws IllegalArgumentException if more than two parameters are given
     */
    private static String rnd(boolean letters, boolean numbers, String... params) throws IllegalArgumentException {
        // With no parameters the length is 10. Otherwise params[0] is the length and params[1] the
        // casing. The length is not trimmed, so a value such as " 5" throws NumberFormatException,
        // and a negative length is rejected by RandomStringUtils.
        if (params.length > 0) {
            if (params.length > 2) {
                throw new IllegalArgumentException("Too many parameters provided.");
            }
            // Lengths of 10000 or more raise IndexOutOfBoundsException rather than
            // IllegalArgumentException.
            if (Integer.parseInt(params[0]) >= 10000) {
                throw new IndexOutOfBoundsException("The length of the string cannot be more than 9999 characters.");
            }
            randomString = RandomStringUtils.random(Integer.parseInt(params[0]), letters, numbers);
            if (params.length > 1) {
                randomString = setCasing(params[1]);
            }
        } else {
            randomString = RandomStringUtils.random(10, letters, numbers);
        }
        return randomString;
    }

    @JosfFunction(description = "Returns a random 10-character long text containing uppercase and lowercase letters and numbers.", name = "${random()}")
    public String random() {
        return rnd(true, true);
    }

    @JosfFunction(description = "Returns a random text containing letters and numbers, with with a length set by a numeric parameter.", name = "${random(length)}")
    public String random(String number) {
        return rnd(true, true, number);
    }

    @JosfFunction(description = "Returns a random text containing the set casing(lowercase or uppercase) for letters and numbers, with with a length set by a numeric parameter.", name = "${random(length, casing)}")
    public static String random(String number, String casing) {
        return rnd(true, true, number, casing.trim());
    }

    @JosfFunction(description = "Returns a random 10-character long text containing uppercase and lowercase letters.", name = "${randomText()}")
    public String randomText(String number) {
        return rnd(true, false, number);
    }

    @JosfFunction(description = "Returns a random text containing uppercase and lowercase letters, with with a length set by a numeric parameter.", name = "${randomText(length)}")
    public String randomText() {
        return rnd(true, false);
    }

    @JosfFunction(
            description = "Returns a random text containing the set casing(lowercase or uppercase) for letters, with with a length set by a numeric parameter.",
            name = "${randomText(length, casing)}")
    public String randomText(String number, String casing) {
        return rnd(true, false, number, casing.trim());
    }

    @JosfFunction(description = "Returns a random number, with a lower and a upper limit.", name = "${randomNumber(lowerLimit, upperLimit)}")
    public static String randomNumber(String lowerLimit, String upperLimit) throws IllegalArgumentException {
        // The limits are trimmed before parsing. nextInt(upper - lower) makes the upper limit
        // exclusive, so "1" and "999" give 1 to 998. An upper limit below the lower one gives a
        // negative bound, which nextInt rejects with IllegalArgumentException.
        int lower = Integer.parseInt(lowerLimit.trim());
        int upper = Integer.parseInt(upperLimit.trim());
        if (upper - lower == 0) {
            throw new IllegalArgumentException("Difference between upper and lower limit must be larger than 0");
        }
        Random random = new Random();
        randomString = Integer.toString(random.nextInt(upper - lower) + lower);
        return randomString;
    }

    @JosfFunction(description = "Returns a random number.", name = "${randomNumber()}")
    public String randomNumber() {
        // Yields 0 up to Integer.MAX_VALUE - 1.
        randomString = Integer.toString(new Random().nextInt(Integer.MAX_VALUE));

        return randomString;

    }

    private static String setCasing(String casing) {
        // Matching is case-insensitive on u, upper, uppercase, l, lower or lowercase. Any other
        // value leaves the mixed casing unchanged, and digits are never affected.
        String c = casing.toLowerCase();
        if (c.equals("u") || c.equals("upper") || c.equals("uppercase")) {
            randomString = randomString.toUpperCase();
        } else if (c.equals("l") || c.equals("lower") || c.equals("lowercase")) {
            randomString = randomString.toLowerCase();
        }
        return randomString;
    }

}
