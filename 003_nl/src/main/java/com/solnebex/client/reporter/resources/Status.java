package com.solnebex.client.reporter.resources;

import java.util.Locale;

/**
 * The outcome of a test case as sent to the reporter API.
 */
public enum Status {
    PASSED,
    FAILED;

    /**
     * The wire form, for example "passed".
     */
    public String value() {
        // Locale.ROOT keeps the lowercase form the same whatever the default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
