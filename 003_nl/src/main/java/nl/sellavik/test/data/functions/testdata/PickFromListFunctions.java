package nl.sellavik.test.data.functions.testdata;

import java.util.Random;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

/**
 * The Class PickFromListFunctions.
 */
public class PickFromListFunctions extends FunctionalTestData {

    public PickFromListFunctions(TestContext ctx) {
        super(ctx);
    }

    /**
     * Returns a random item from given comma seperated list
     * @param values the values to pick from
     * @return the picked value, trimmed
     */
    @JosfFunction(description = "Returns an item from the given list of values.", name = "${random.pickFromList(values)}")
    public String pickFromList(String... values) {
        Random rnd = new Random();
        // Zero values make nextInt throw; each picked value is trimmed.
        return values[rnd.nextInt(values.length)].trim();
    }
}
