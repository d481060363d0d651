import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import handler.ArgumentHandler;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

class CliTest {

    /** Runs CLI.main and returns what it logged. */
    static String runCli(String... args) {
        StringWriter out = new StringWriter();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        WriterAppender appender = WriterAppender.newBuilder().setName("test-" + System.nanoTime()).setTarget(out)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
        appender.start();
        configuration.getRootLogger().addAppender(appender, null, null);
        context.updateLoggers();
        try {
            CLI.main(args);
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
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> CLI.main("--bogus"));
        assertEquals("Unknown argument `--bogus`", error.getMessage());
        assertThrows(IllegalArgumentException.class, () -> ArgumentHandler.init());
    }
}
