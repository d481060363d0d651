/*
 * Returns random digest strings for MD5, SHA-1, SHA-256 and SHA-512 from the crypto section of a
 * Faker. Each call builds its Faker through FakerUtility.createFaker with a null locale, so calls
 * share no state.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

public class FakerCryptoFunctions extends FunctionalTestData {

    /**
     * The context is only forwarded to FunctionalTestData.
     */
    public FakerCryptoFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns a random MD5", name = "${random.crypto.md5()}")
    public String md5() {
        return FakerUtility.createFaker(null).crypto().md5();
    }

    @JosfFunction(description = "Returns a random SHA-1", name = "${random.crypto.sha1()}")
    public String sha1() {
        return FakerUtility.createFaker(null).crypto().sha1();
    }

    @JosfFunction(description = "Returns a random SHA-256", name = "${random.crypto.sha256()}")
    public String sha256() {
        return FakerUtility.createFaker(null).crypto().sha256();
    }

    @JosfFunction(description = "Returns a random SHA-512", name = "${random.crypto.sha512()}")
    public String sha512() {
        return FakerUtility.createFaker(null).crypto().sha512();
    }
}
