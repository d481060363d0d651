package nl.sellavik.test;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.sql.SQLClient;

import java.io.IOException;
import java.net.URI;

import josf.action.web.WebAUT;
import josf.hooks.HooksController;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseFactory;
import nl.sellavik.models.databases.DatabaseInformation;
import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.test.driver.web.Remote;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

import webApp.Starter;

/**
 * Handles context and furthers the life of some context specific items.
 */
public class TestContextController {

    private TestContext ctx;
    private Logger log = Logger.getLogger(TestContextController.class);

    /**
     * Initialize a new controller.
     *
     * @param ctx The context this controller should manage.
     */
    public TestContextController(TestContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Create a new, or give back an already existing WebAUT
     *
     * @return The already existing WebAUT is available, a new WebAUT otherwise
     * @throws IOException
     */
    public WebAUT getWebAUT() throws IOException, ApplicationUnderTestException {
        // Without a context there is nowhere to keep or look up the browser, so fail before any
        // hook or driver work happens.
        if (ctx == null) {
            throw new ApplicationUnderTestException("Context not started");
        }

        // A browser is created only when the context has none yet; later calls reuse the most
        // recently added one.
        if (ctx.getWebAUTList().isEmpty()) {
            // Fire before event
            HooksController.runBeforeWebDriverStartsHooks(ctx);

            // Buffer references in the preference are resolved first, so the URL check sees the
            // final value.
            String baseUrl = ActionRoutes.translateBuffers(ctx.getPreferences().baseUrl, ctx);
            // An unparsable base URL does not stop the test; the browser opens on about:blank
            // instead.
            if (!isValidUrl(baseUrl)) {
                baseUrl = "about:blank";
            }

            Remote remote = new Remote(ctx);
            boolean downloadDrivers = ctx.getPreferences().webAUTPreferences.downloadDrivers;
            WebDriver driver = remote.getDriver(downloadDrivers);

            // If wrapping the driver fails, the driver is quit here so no browser process is left
            // running without an owner.
            try {
                WebAUT newWebAUT = new WebAUT(driver, baseUrl);
                ctx.addWebAut(newWebAUT);
            } catch (WebDriverException exc) {
                driver.quit();
                // A refused connection usually means the base URL points nowhere, so it is
                // reported as an application error with that hint.
                if (exc.getMessage().contains("ERR_CONNECTION_REFUSED")) {
                    throw new ApplicationUnderTestException("Please check your base URL as it could be malformed.", exc);
                }
                throw exc;
            }

            // The after hooks run only when a new browser was actually started, never on reuse.
            HooksController.runAfterWebDriverStartsHooks(ctx);

        }
        // The last entry is returned, so a browser added later by other code takes precedence over
        // earlier ones.
        int last = ctx.getWebAUTList().size() - 1;
        return (WebAUT) ctx.getWebAUTList().get(last);
    }

    /**
     * Creates a vertx SQL client based on the give config if it does not already
     * exist.
     *
     * @return an SQL client that can handle sql statements.
     * @throws ApplicationUnderTestException
     */
    public SQLClient getSqlClient(Vertx vertx, DatabaseConfiguration dbConfig) throws ApplicationUnderTestException {
        // The database info is looked up before the context check, so an unknown type fails even
        // without a context.
        DatabaseInformation dbInfo = DatabaseFactory.getDatabaseInfo(dbConfig.getDatabaseType());

        if (ctx == null) {
            throw new ApplicationUnderTestException("Context not started");
        }

        // Clients are cached per configuration id, so a second call with the same id returns the
        // first client even if other settings changed.
        if (ctx.getSqlClient(dbConfig.getId()) == null) {

            String jdbcUrl;
            // An explicit JDBC URL wins; otherwise one is built from the configuration by the
            // database-specific info.
            if (dbConfig.getJdbcUrl() == null) {
                jdbcUrl = dbInfo.getConnectionString(dbConfig);
            } else {
                jdbcUrl = dbConfig.getJdbcUrl();
            }

            String translatedjdbcurl = ActionRoutes.translateBuffers(jdbcUrl, ctx);

            String username = ActionRoutes.translateBuffers(dbConfig.getUsername(), ctx);
            String password = ActionRoutes.translateBuffers(dbConfig.getPassword(), ctx);

            // The checkout timeout defaults to 30000 milliseconds when database.timeout is not
            // configured.
            JsonObject config = new JsonObject()
                    .put("url", translatedjdbcurl)
                    .put("driver_class", dbInfo.getDriverClass())
                    .put("user", username)
                    .put("password", password)
                    .put("checkoutTimeout", Starter.config.getInteger("database.timeout", 30000));

            SQLClient client = JDBCClient.create(vertx, config);

            ctx.getDbClients().put(dbConfig.getId(), client);
            return client;
        } else {
            return ctx.getSqlClient(dbConfig.getId());
        }
    }

    /**
     * Checks whether a string is a valid url.
     *
     * @param url The string that may or may not be an URL
     * @return A boolean that states whether the string is a URL
     */
    private boolean isValidUrl(String url) {
        try {
            // Both URI syntax and conversion to a URL must succeed, so a relative URI without a
            // scheme is rejected.
            new URI(url).toURL();
            return true;
        } catch (Exception ignore) {
            log.info("URL invalid, using about:blank: " + ignore.getMessage());
            return false;
        }
    }

}
