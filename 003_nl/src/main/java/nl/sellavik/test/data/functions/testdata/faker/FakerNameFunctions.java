/*
 * Generates random person-related strings for test data: first, last and full names, titles,
 * usernames and blood groups. Most values come in two overloads, and the no-argument one calls the
 * locale one with null. Both therefore go through the same FakerUtility.createFaker path, and only
 * the locale differs. Each result is returned exactly as the faker's name provider gives it.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

public class FakerNameFunctions extends FunctionalTestData {

    public FakerNameFunctions(TestContext ctx) {
        super(ctx);
    }

    /**
     * The blood group has no locale overload, and it always asks createFaker with null.
     */
    @JosfFunction(name = "${random.name.bloodGroup()}", description = "Returns a blood group.")
    public String bloodGroup() {
        return FakerUtility.createFaker(null).name().bloodGroup();
    }

    /**
     * Delegating with null keeps a single code path per value, so a change to the locale overload
     * also changes this method.
     */
    @JosfFunction(name = "${random.name.firstName()}", description = "Returns a first name.")
    public String firstName() {
        return firstName(null);
    }

    @JosfFunction(name = "${random.name.firstName(locale)}", description = "Returns a first name based on locale.")
    public String firstName(String locale) {
        return FakerUtility.createFaker(locale).name().firstName();
    }

    @JosfFunction(name = "${random.name.fullName()}", description = "Returns a full name.")
    public String fullName() {
        return fullName(null);
    }

    @JosfFunction(name = "${random.name.fullName(locale)}", description = "Returns a full name based on locale.")
    public String fullName(String locale) {
        return FakerUtility.createFaker(locale).name().fullName();
    }

    @JosfFunction(name = "${random.name.lastName()}", description = "Returns a last name.")
    public String lastName() {
        return lastName(null);
    }

    @JosfFunction(name = "${random.name.lastName(locale)}", description = "Returns a last name based on locale.")
    public String lastName(String locale) {
        return FakerUtility.createFaker(locale).name().lastName();
    }

    /**
     * Both name overloads are registered directly under random.name, without the extra .name
     * segment that the other functions in this class use.
     */
    @JosfFunction(name = "${random.name()}", description = "Returns a name.")
    public String name() {
        return name(null);
    }

    @JosfFunction(name = "${random.name(locale)}", description = "Returns a name based on locale.")
    public String name(String locale) {
        // name() and fullName() are separate provider calls, so their formats need not match.
        return FakerUtility.createFaker(locale).name().name();
    }

    @JosfFunction(name = "${random.name.nameWithMiddle()}", description = "Returns a name with middle name.")
    public String nameWithMiddle() {
        return nameWithMiddle(null);
    }

    @JosfFunction(name = "${random.name.nameWithMiddle(locale)}", description = "Returns a name with middle name based on locale.")
    public String nameWithMiddle(String locale) {
        return FakerUtility.createFaker(locale).name().nameWithMiddle();
    }

    @JosfFunction(name = "${random.name.title()}", description = "Returns a name title.")
    public String title() {
        return title(null);
    }

    @JosfFunction(name = "${random.name.title(locale)}", description = "Returns a name title based on locale.")
    public String title(String locale) {
        return FakerUtility.createFaker(locale).name().title();
    }

    @JosfFunction(name = "${random.name.username()}", description = "Returns a username.")
    public String username() {
        return username(null);
    }

    @JosfFunction(name = "${random.name.username(locale)}", description = "Returns a username based on locale.")
    public String username(String locale) {
        // The username comes from the name provider, not from the internet provider used for email
        // addresses.
        return FakerUtility.createFaker(locale).name().username();
    }
}
