/*
 * Produces random network-related strings for test data: email addresses, domain parts, URLs, MAC
 * and IP addresses, CIDR blocks and user agents. Each method asks FakerUtility.createFaker for a
 * faker and returns one value from its internet provider as is. Methods whose text depends on
 * language take a locale string and pass it to createFaker, and the rest pass null.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

public class FakerInternetFunctions extends FunctionalTestData {

    public FakerInternetFunctions(TestContext ctx) {
        super(ctx);
    }

    /**
     * The locale goes straight to createFaker without any checks, so how that utility treats an
     * unknown or null locale decides the result.
     */
    @JosfFunction(name = "${random.internet.emailAddress(locale)}", description = "Returns a email address based on locale.")
    public String emailAddress(String locale) {
        return FakerUtility.createFaker(locale).internet().emailAddress();
    }

    @JosfFunction(name = "${random.internet.emailAddressSafe(locale)}", description = "Returns a safe email address based on locale.")
    public String emailAddressSafe(String locale) {
        return FakerUtility.createFaker(locale).internet().safeEmailAddress();
    }

    @JosfFunction(name = "${random.internet.domainName(locale)}", description = "Returns a domain name based on locale.")
    public String domainName(String locale) {
        return FakerUtility.createFaker(locale).internet().domainName();
    }

    /**
     * Domain suffixes are requested without a locale, so this method has no locale parameter even
     * though domainName and domainWord have one.
     */
    @JosfFunction(name = "${random.internet.domainSuffix()}", description = "Returns a domain suffix.")
    public String domainSuffix() {
        return FakerUtility.createFaker(null).internet().domainSuffix();
    }

    @JosfFunction(name = "${random.internet.domainWord(locale)}", description = "Returns a domain word based on locale.")
    public String domainWord(String locale) {
        return FakerUtility.createFaker(locale).internet().domainWord();
    }

    @JosfFunction(name = "${random.internet.macAddress()}", description = "Returns a mac address.")
    public String macAddress() {
        return FakerUtility.createFaker(null).internet().macAddress();
    }

    /**
     * This overloads the no-argument macAddress. The prefix is passed through without validation,
     * and the library fills the remaining part of the address at random.
     */
    @JosfFunction(name = "${random.internet.macAddress(prefix)}", description = "Returns a mac address starting with given prefix.")
    public String macAddress(String prefix) {
        return FakerUtility.createFaker(null).internet().macAddress(prefix);
    }

    @JosfFunction(name = "${random.internet.url(locale)}", description = "Returns a url based on locale.")
    public String url(String locale) {
        return FakerUtility.createFaker(locale).internet().url();
    }

    @JosfFunction(name = "${random.internet.ipV4Address()}", description = "Returns a IPv4 address.")
    public String ipV4Address() {
        return FakerUtility.createFaker(null).internet().ipV4Address();
    }

    @JosfFunction(name = "${random.internet.ipV4Cidr()}", description = "Returns a IPv4 CIDR.")
    public String ipV4Cidr() {
        return FakerUtility.createFaker(null).internet().ipV4Cidr();
    }

    @JosfFunction(name = "${random.internet.ipV6Address()}", description = "Returns a IPv6 address.")
    public String ipV6Address() {
        return FakerUtility.createFaker(null).internet().ipV6Address();
    }

    @JosfFunction(name = "${random.internet.ipV6Cidr()}", description = "Returns a IPv6 CIDR.")
    public String ipV6Cidr() {
        return FakerUtility.createFaker(null).internet().ipV6Cidr();
    }

    @JosfFunction(name = "${random.internet.userAgent()}", description = "Returns a browser user agent.")
    public String userAgent() {
        // userAgentAny picks the user agent of any browser instead of one fixed browser.
        return FakerUtility.createFaker(null).internet().userAgentAny();
    }
}
