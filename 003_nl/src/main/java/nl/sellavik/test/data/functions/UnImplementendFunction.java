package nl.sellavik.test.data.functions;

import josf.test.TestContext;

/**
 * Just reflecting local data as a function.
 */
public class UnImplementendFunction extends FunctionalTestData {
    public UnImplementendFunction(TestContext ctx) {
        super(ctx);
    }

    /**
     * The key is wrapped back into the ${...} form, so for "x" this returns "${x}".
     */
    public String translate(String key) {
        return "${" + key + "}"; // Just reflecting the data as a function.
    }
}
