/*
 * Exposes address values from a Faker instance as test-data functions, each annotated with a
 * placeholder-style name and a description. Every method gets a Faker from
 * FakerUtility.createFaker and reads one generator from its address section. No fields are kept,
 * so calls share no state and need no order. Most values come in pairs: the no-argument form
 * delegates to the locale form with null, leaving how a missing locale is handled to FakerUtility.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

public class FakerAddressFunctions extends FunctionalTestData {

    /**
     * The context is handed unchanged to FunctionalTestData; nothing in this class reads it.
     */
    public FakerAddressFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns a city.", name = "${random.address.city()}")
    public String city() {
        // Passing null routes through the locale overload, so both forms share one generation path
        // and any change to it affects both.
        return city(null);
    }

    @JosfFunction(description = "Returns a city based on locale.", name = "${random.address.city(locale)}")
    public String city(String locale) {
        return FakerUtility.createFaker(locale).address().city();
    }

    @JosfFunction(description = "Returns a city name.", name = "${random.address.cityName()}")
    public String cityName() {
        return cityName(null);
    }

    @JosfFunction(description = "Returns a city name based on locale.", name = "${random.address.cityName(locale)}")
    public String cityName(String locale) {
        return FakerUtility.createFaker(locale).address().cityName();
    }

    @JosfFunction(description = "Returns a country.", name = "${random.address.country()}")
    public String country() {
        return country(null);
    }

    @JosfFunction(description = "Returns a country based on locale.", name = "${random.address.country(locale)}")
    public String country(String locale) {
        return FakerUtility.createFaker(locale).address().country();
    }

    @JosfFunction(description = "Returns a country code.", name = "${random.address.countryCode()}")
    public String countryCode() {
        // Unlike the other values, the country code has no locale overload and always asks for a
        // Faker with a null locale.
        return FakerUtility.createFaker(null).address().countryCode();
    }

    @JosfFunction(description = "Returns a state.", name = "${random.address.state()}")
    public String state() {
        return state(null);
    }

    @JosfFunction(description = "Returns a state based on locale.", name = "${random.address.state(locale)}")
    public String state(String locale) {
        return FakerUtility.createFaker(locale).address().state();
    }

    @JosfFunction(description = "Returns a street name.", name = "${random.address.streetName()}")
    public String streetName() {
        return streetName(null);
    }

    @JosfFunction(description = "Returns a street name based on locale.", name = "${random.address.streetName(locale)}")
    public String streetName(String locale) {
        return FakerUtility.createFaker(locale).address().streetName();
    }

    @JosfFunction(description = "Returns a zip code.", name = "${random.address.zipCode()}")
    public String zipCode() {
        return zipCode(null);
    }

    @JosfFunction(description = "Returns a zip code based on locale.", name = "${random.address.zipCode(locale)}")
    public String zipCode(String locale) {
        return FakerUtility.createFaker(locale).address().zipCode();
    }
}
