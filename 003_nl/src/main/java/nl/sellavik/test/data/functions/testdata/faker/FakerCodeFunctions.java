/*
 * Produces product, device and book identifiers from the code section of a Faker for use as test
 * data. Each method separately asks FakerUtility.createFaker for a Faker with a null locale and
 * returns one generated string, so there is no shared state and no call order. The ISBN-10 and
 * ISBN-13 methods come in pairs that differ only in the boolean handed to Faker. That boolean
 * selects between the plain form and the form with '-' separators.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

public class FakerCodeFunctions extends FunctionalTestData {

    /**
     * Nothing here reads the context; it is only passed up to FunctionalTestData.
     */
    public FakerCodeFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns a asin code.", name = "${random.code.asin()}")
    public String asin() {
        return FakerUtility.createFaker(null).code().asin();
    }

    @JosfFunction(description = "Returns a ean13 code.", name = "${random.code.ean13()}")
    public String ean13() {
        return FakerUtility.createFaker(null).code().ean13();
    }

    @JosfFunction(description = "Returns a ean8 code.", name = "${random.code.ean8()}")
    public String ean8() {
        return FakerUtility.createFaker(null).code().ean8();
    }

    @JosfFunction(description = "Returns a gtin13 code.", name = "${random.code.gtin13()}")
    public String gtin13() {
        return FakerUtility.createFaker(null).code().gtin13();
    }

    @JosfFunction(description = "Returns a gtin8 code.", name = "${random.code.gtin8()}")
    public String gtin8() {
        return FakerUtility.createFaker(null).code().gtin8();
    }

    @JosfFunction(description = "Returns a imei code.", name = "${random.code.imei()}")
    public String imei() {
        return FakerUtility.createFaker(null).code().imei();
    }

    @JosfFunction(description = "Returns a isbn10 code.", name = "${random.code.isbn10()}")
    public String isbn10() {
        // false asks Faker for the ISBN-10 without separators, so the characters come in one
        // unbroken run rather than in groups joined by '-'.
        return FakerUtility.createFaker(null).code().isbn10(false);
    }

    @JosfFunction(description = "Returns a isbn10 code with separators(-).", name = "${random.code.isbn10WithSeperators()}")
    public String isbn10WithSeperators() {
        // true asks for the hyphenated ISBN-10, so its length differs from the value isbn10()
        // returns and the two should not be compared by length.
        return FakerUtility.createFaker(null).code().isbn10(true);
    }

    @JosfFunction(description = "Returns a isbn13 code.", name = "${random.code.isbn13()}")
    public String isbn13() {
        // Same choice as isbn10 but for ISBN-13; false keeps the value unseparated.
        return FakerUtility.createFaker(null).code().isbn13(false);
    }

    @JosfFunction(description = "Returns a isbn10 code with separators(-).", name = "${random.code.isbn13WithSeperators()}")
    public String isbn13WithSeperators() {
        // true asks Faker for the ISBN-13 with '-' separators between its groups.
        return FakerUtility.createFaker(null).code().isbn13(true);
    }

    @JosfFunction(description = "Returns a isbnGroup code.", name = "${random.code.isbnGroup()}")
    public String isbnGroup() {
        return FakerUtility.createFaker(null).code().isbnGroup();
    }

    @JosfFunction(description = "Returns a isbnGs1 code.", name = "${random.code.isbnGs1()}")
    public String isbnGs1() {
        return FakerUtility.createFaker(null).code().isbnGs1();
    }

    @JosfFunction(description = "Returns a isbnRegistrant code.", name = "${random.code.isbnRegistrant()}")
    public String isbnRegistrant() {
        return FakerUtility.createFaker(null).code().isbnRegistrant();
    }
}
