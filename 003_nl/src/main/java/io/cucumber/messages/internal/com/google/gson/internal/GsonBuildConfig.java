package io.cucumber.messages.internal.com.google.gson.internal;

/**
 * Build-time constants for Gson.
 *
 * This class is not part of the public API.
 */
@SuppressWarnings("javadoc")
public final class GsonBuildConfig{
    public static final String VERSION = "2.8.5";

    /**
     * Private constructor so the class only serves as a holder of static constants.
     */
    private GsonBuildConfig() {}
}
