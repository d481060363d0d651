/*
 * Produces the current time-based one-time password for a secret, using TOTPGenerator's default
 * values and the secret string's bytes in the platform default charset as the key.
 */
package nl.sellavik.test.data.functions.testdata;

import com.bastiaanjansen.otp.TOTPGenerator;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

/**
 * The Class OTPFunctions.
 */
public class OTPFunctions extends FunctionalTestData {

    public OTPFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Generate a 6-digit Time-based One Time Password (TOTP).", name = "${totp(secret)}")
    public String generateDefaultTOTP(String secret) {
        TOTPGenerator totp = TOTPGenerator.withDefaultValues(secret.getBytes());
        return totp.now();
    }
}
