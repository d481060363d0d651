/*
 * Holds the JOSF_MINIMAL_VERSION constant, a fixed string that is not taken from the config file.
 */
package config;

public class StaticConfiguration {
    public static final String JOSF_MINIMAL_VERSION = "2.13";
}
