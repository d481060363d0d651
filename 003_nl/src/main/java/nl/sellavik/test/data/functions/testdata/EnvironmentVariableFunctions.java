/*
 * Reads a variable from the process environment and returns it passed through
 * StringEscapeUtils.escapeJava.
 */
package nl.sellavik.test.data.functions.testdata;

import io.vertx.ext.web.handler.sockjs.impl.StringEscapeUtils;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

/**
 * The Class EnvironmentVariableFunctions.
 */
public class EnvironmentVariableFunctions extends FunctionalTestData {

    public EnvironmentVariableFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns an environment variable, which is stored on the local machine. (Not in JOSF)", name = "${getEnvVar(name)}")
    public String getEnvVar(String key) {
        String value = System.getenv().get(key);
        // An unset variable and a failure while escaping both raise IllegalArgumentException
        // naming the key, so the caller never receives null.
        if (value == null) {
            throw new IllegalArgumentException(key + " is not set as an environment variable");
        }
        try {
            return StringEscapeUtils.escapeJava(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(key + ": value escaping failed");
        }
    }
}
