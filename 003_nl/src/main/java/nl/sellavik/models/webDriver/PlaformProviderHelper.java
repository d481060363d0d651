/*
 * Looks up which platform provider in a project's driver list offers the browser chosen in a
 * test's preferences. Every lookup first rereads the project's driver list file into a static
 * config that all callers share. It then searches that config's providers for one whose drivers
 * include a driver with the matching display name.
 */
package nl.sellavik.models.webDriver;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import josf.model.settings.PlatformProvider;
import josf.model.settings.WebDriversConfig;
import josf.settings.DriverListSettings;
import josf.test.TestContext;
import josf.util.Logger;

/**
 * Finds the platform provider of a configured driver.
 */
public class PlaformProviderHelper {

    private static WebDriversConfig config;

    /**
     * Parses the driver list as JSON with comments allowed. If the file can't be read or parsing
     * fails, config keeps whatever an earlier call loaded.
     */
    private static void initConfig(final String projectId) {
        var driverListFile = DriverListSettings.getDriverListFile(projectId);
        var driverListPath = driverListFile.getPath();
        if (driverListFile.canRead()) {
            var jsonFactory = new JsonFactory();
            jsonFactory.enable(JsonParser.Feature.ALLOW_COMMENTS);
            var mapper = new ObjectMapper(jsonFactory);
            try {
                var rawWebDriversConfig = new String(Files.readAllBytes(Paths.get(driverListPath)));
                config = mapper.readValue(rawWebDriversConfig, WebDriversConfig.class);
            } catch (final IOException e) {
                Logger.getLogger(("WebDriversConfig")).error(e);
            }
        }
    }

    public static Optional<PlatformProvider> getPlatformProvider(final TestContext ctx) {
        initConfig(ctx.getProjectId());
        String displayName = ctx.getPreferences().webAUTPreferences.browser;
        // If no config has ever been loaded, config is still null here and no providers are listed.
        List<PlatformProvider> platformProviders = config != null ? config.getPlatformProviders() : null;
        if (platformProviders != null) {
            // Display names must be exactly equal, case included. If no provider matches, the
            // result is empty.
            return platformProviders.stream()
                    .filter(platformProvider -> platformProvider.getDrivers().stream()
                            .anyMatch(driver -> driver.getDisplayName().equals(displayName)))
                    .findAny();
        }
        return Optional.empty();
    }

}
