/*
 * Builds a random nine-digit number that passes the eleven-check: eight random digits are weighted
 * 9 down to 2, and the ninth digit is the weighted total modulo 11.
 */
package nl.sellavik.test.data.functions.testdata;

import java.util.Random;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

/**
 * The Class BsnGeneratorFunctions.
 */
public class BsnGeneratorFunctions extends FunctionalTestData {

    public BsnGeneratorFunctions(TestContext ctx) {
        super(ctx);
    }

    /**
     * BSN: eleven-check
     */
    @JosfFunction(description = "Returns a BSN-number that meets the criteria for a valid BSN-number.", name = "${bsn()}")
    public String bsn() {
        String bsn = "";
        Random rnd = new Random();
        while (true) {
            int total = 0;
            bsn = "";
            for (int i = 0; i < 8; i++) {
                // The first digit is 0 or 1 and the others are 0 to 8, because nextInt excludes
                // its bound.
                int rndDigit = rnd.nextInt(i == 0 ? 2 : 9);
                total += rndDigit * (9 - i);
                bsn += rndDigit;
            }
            int rest = total % 11;
            // A remainder of 10 has no digit, so the loop draws again. Example: digits 10000000
            // give a total of 9, so the result is "100000009".
            if (rest <= 9) {
                return bsn + rest;
            }
        }
    }

}
