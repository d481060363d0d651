/*
 * Runs CLI.main in-process against a TestServer and asserts on what it logs, captured by a
 * WriterAppender attached to the root logger for each call. The CLI keeps its settings in
 * josf-cli-config.json in the working directory. That file is deleted before and after the class
 * so no earlier run leaks in. Before the tests, a project is created and the CLI is pointed at the
 * server's port. All tests share that file, so a test that changes it must put the base URI back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import handler.ArgumentHandler;

import io.vertx.core.json.JsonObject;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.TestServer;

/** The command-line client against a started server, as CLI.main joins its actions. */
class CliTest {

    private static final Path CONFIG_FILE = Paths.get("josf-cli-config.json");

    @BeforeAll
    static void startServerWithAProject() throws Exception {
        Files.deleteIfExists(CONFIG_FILE);
        int port = TestServer.start();
        Path location = TestServer.home().resolve("cli-project");
        JsonObject project = new JsonObject().put("name", "cli-project").put("location", location.toString());
        assertEquals(200, TestServer.send("POST", "/api/workspace/project", project.encode()).statusCode());
        // Writes josf-base-uri into the config file; every later runCli relies on it to reach this
        // server.
        runCli("--config", "josf-base-uri", "http://localhost:" + port);
    }

    @AfterAll
    static void removeConfiguration() throws Exception {
        Files.deleteIfExists(CONFIG_FILE);
    }

    /** Runs CLI.main and returns what it logged. */
    static String runCli(String... args) {
        StringWriter out = new StringWriter();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        // The nanoTime suffix gives each appender a unique name, so removal by name affects only
        // this one. The %m%n layout logs bare messages, so contains checks match the CLI's text
        // exactly.
        WriterAppender appender = WriterAppender.newBuilder().setName("test-" + System.nanoTime()).setTarget(out)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
        appender.start();
        configuration.getRootLogger().addAppender(appender, null, null);
        // Needed for the added appender to take effect on existing loggers; the same call after
        // removal stops the capture.
        context.updateLoggers();
        try {
            CLI.main(args);
        } catch (RuntimeException failed) {
            out.write("FAILED " + failed + "\n");
            for (Throwable suppressed : failed.getSuppressed()) {
                out.write(suppressed + "\n");
            }
        } finally {
            configuration.getRootLogger().removeAppender(appender.getName());
            context.updateLoggers();
        }
        return out.toString();
    }

    @Test
    void helpPrintsTheUsageOfTheActionsAndOfOneAction() {
        String general = runCli("--help");
        assertTrue(general.contains("Usage: josf [option] [argument] [value]"), general);
        assertTrue(general.contains("--verify, -v"), general);

        String run = runCli("--help", "run");
        assertTrue(run.contains("Usages: josf --run playbook my-pb-id"), run);
    }

    @Test
    void unknownArgumentIsRefused() {
        // Called directly rather than through runCli, because runCli would catch the exception.
        // ArgumentHandler.init with no arguments is also expected to refuse.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> CLI.main("--bogus"));
        assertEquals("Unknown argument `--bogus`", error.getMessage());
        assertThrows(IllegalArgumentException.class, () -> ArgumentHandler.init());
    }

    @Test
    void versionShowsTheClientAndServerVersions() {
        String versions = runCli("--version");
        assertTrue(versions.contains("JOSF CLI: 3.2.0"), versions);
        assertTrue(versions.contains("JOSF API: 3.2.0"), versions);
        assertTrue(versions.matches("(?s).*Build date: \\d{4}-\\d{2}-\\d{2}.*"), versions);
    }

    @Test
    void configurationIsShownSetKeptAndReset() throws Exception {
        // The CLI item josf-base-uri is stored under the JOSF_BASE_URI key, just as
        // selenium-server is stored under SELENIUM_SERVER below.
        String base = new JsonObject(Files.readString(CONFIG_FILE)).getString("JOSF_BASE_URI");
        try {
            assertTrue(runCli("--config").contains("josf-base-uri => " + base));

            runCli("--config", "selenium-server", "http://localhost:4445");
            assertEquals("http://localhost:4445", new JsonObject(Files.readString(CONFIG_FILE)).getString("SELENIUM_SERVER"));
            assertTrue(runCli("--config").contains("selenium-server => http://localhost:4445"));

            String refused = runCli("--config", "log-level");
            assertTrue(refused.contains("Please provide a value for the configuration item log-level"), refused);

            runCli("--config", "log-level", "warn");
            // At level warn, the info-level "Current configuration" header no longer appears in
            // the capture.
            assertTrue(!runCli("--config").contains("Current configuration"), "info is logged at level warn");

            runCli("--config", "reset");
            assertTrue(runCli("--config").contains("selenium-server => http://localhost:4444"));
        } finally {
            // Restores the base URI the other tests depend on, whatever reset or a failed step
            // left in the file.
            runCli("--config", "josf-base-uri", base);
        }
    }

    @Test
    void verifyReportsTheMissingLicenceAndPassesTheOtherChecks() {
        // The test server has no licence, so verify reports that but still reaches and passes the
        // connection check and the headless Chrome check.
        String verified = runCli("--verify");
        assertTrue(verified.contains("Checking connection with JOSF"), verified);
        assertTrue(verified.contains("You are not licensed, or your license has expired"), verified);
        assertTrue(verified.contains("Checking headless Chrome instance"), verified);
        assertTrue(!verified.contains("No connection with JOSF available"), verified);
        assertTrue(!verified.contains("missing a headless chrome variant"), verified);
    }

    @Test
    void runStopsAtTheLicenceCheck() {
        String run = runCli("--run", "playbook", "my-playbook", "environment", "test");
        assertTrue(run.contains("Checking license..."), run);
        assertTrue(run.contains("You are not licensed, or your license has expired"), run);
        // Active settings would only be logged after a passing licence check.
        assertTrue(!run.contains("Active settings"), run);
        // a trailing setting without a value is left out instead of ending the parse
        String trailing = runCli("--run", "playbook", "my-playbook", "environment", "test", "browser");
        assertTrue(trailing.contains("Checking license..."), trailing);
    }
}
