/*
 * Names the four CLI settings and persists them in a JSON file in the working directory. getEnum
 * maps the hyphenated command-line spelling to a constant, set rewrites the file with one key
 * changed, and getValue reads the stored value or falls back to getDefault. Both the read and
 * write paths first call checkFile, so a missing file is created as an empty JSON object before
 * parsing.
 */
package config;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

public enum ConfigurationItem {
    JOSF_BASE_URI, JOSF_APP_URI, SELENIUM_SERVER, LOG_LEVEL;

    /**
     * Resolved against the process working directory, so each directory the tool is run from has
     * its own config file.
     */
    private static final Path CONFIGFILE = Paths.get(".").resolve("josf-cli-config.json");

    /**
     * Only the four exact lower-case spellings match. Anything else throws
     * IllegalArgumentException, and a null string throws NullPointerException from the switch.
     */
    public static ConfigurationItem getEnum(String ci) {
        switch (ci) {
            case "josf-base-uri":
                return JOSF_BASE_URI;
            case "josf-app-uri":
                return JOSF_APP_URI;
            case "selenium-server":
                return SELENIUM_SERVER;
            case "log-level":
                return LOG_LEVEL;
            default:
                throw new IllegalArgumentException("No such configuration option available");
        }
    }

    /**
     * Reads the whole file, replaces one key and writes everything back, keeping the other keys.
     * The key is the constant name, such as LOG_LEVEL, not the hyphenated CLI spelling.
     */
    public void set(String value) throws IOException {
        checkFile();
        String configurationFile = new String(Files.readAllBytes(CONFIGFILE));
        JSONObject config = new JSONObject(configurationFile);

        config.put(toString(), value);

        // write the new config to the configuration file
        BufferedWriter writer = Files.newBufferedWriter(CONFIGFILE, StandardCharsets.UTF_8);
        writer.write(config.toString());
        writer.close();
    }

    /**
     * A stored value of any JSON type is returned in its string form, so a number 5 gives "5". An
     * absent key yields the built-in default.
     */
    public String getValue() throws IOException {
        checkFile();
        String configurationFile = new String(Files.readAllBytes(CONFIGFILE));
        JSONObject config = new JSONObject(configurationFile);

        if (config.has(this.toString())) {
            return config.get(this.toString()).toString();
        } else {
            return this.getDefault();
        }
    }

    /**
     * Writing {} rather than leaving the file empty lets the JSONObject parse in set and getValue
     * succeed on first use.
     */
    private void checkFile() throws IOException {
        // if the configuration file does not exist yet, create it
        if (!Files.exists(CONFIGFILE)) {
            Files.createFile(CONFIGFILE);
            JSONObject newConfig = new JSONObject();
            BufferedWriter writer = Files.newBufferedWriter(CONFIGFILE, StandardCharsets.UTF_8);
            writer.write(newConfig.toString());
            writer.close();
        }
    }

    /**
     * The default branch cannot be reached while only these four constants exist.
     */
    public String getDefault() {
        switch (this) {
            case JOSF_BASE_URI:
                return "http://localhost:8090";
            case JOSF_APP_URI:
                return "http://localhost:8090";
            case SELENIUM_SERVER:
                return "http://localhost:4444";
            case LOG_LEVEL:
                return "info";
            default:
                throw new IllegalArgumentException("No such configuration option available");
        }
    }
}
