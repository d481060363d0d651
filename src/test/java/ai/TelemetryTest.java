package ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.microsoft.applicationinsights.channel.concrete.nop.NopTelemetryChannel;
import com.microsoft.applicationinsights.telemetry.EventTelemetry;
import com.microsoft.applicationinsights.telemetry.ExceptionTelemetry;
import com.microsoft.applicationinsights.telemetry.Telemetry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

import support.TestServer;

/** Telemetry: off until the setting turns it on, then log warnings and errors go to a channel that drops them. */
class TelemetryTest {

    @Test
    void tracksOnlyWhileOnAndSendsNothingOut() throws Exception {
        TestServer.start();
        // every item the telemetry client tracks passes the initializers of its configuration
        List<Telemetry> tracked = new CopyOnWriteArrayList<>();
        TelemetryConfiguration.getActiveWithoutInitializingConfig().getTelemetryInitializers().add(tracked::add);
        Logger log = LogManager.getLogger("telemetry-test");

        log.warn("while unset");
        assertEquals(List.of(), tracked, "a workspace without telemetry settings tracks nothing");

        assertEquals(200, TestServer.send("POST", "/api/telemetry/config", "{\"enabled\":true}").statusCode());
        assertTrue(TelemetryConfiguration.getActiveWithoutInitializingConfig().getChannel() instanceof NopTelemetryChannel);
        log.info("below warn");
        log.warn("slow answer");
        log.error("broken", new IllegalStateException("boom"));
        List<Telemetry> ours = tracked.stream().filter(t -> t instanceof ExceptionTelemetry
                || "josf_core_started".equals(((EventTelemetry) t).getName())
                || "telemetry-test".equals(((EventTelemetry) t).getProperties().get("logger"))).toList();
        assertEquals(3, ours.size(), ours.toString());
        assertEquals("josf_core_started", ((EventTelemetry) ours.get(0)).getName());
        EventTelemetry warning = (EventTelemetry) ours.get(1);
        assertEquals("LogError", warning.getName());
        assertEquals("slow answer", warning.getProperties().get("message"));
        assertEquals("WARN", warning.getProperties().get("level"));
        assertTrue(warning.getProperties().containsKey("josfVersion"));
        ExceptionTelemetry error = (ExceptionTelemetry) ours.get(2);
        assertEquals("boom", error.getException().getMessage());
        assertEquals("broken", error.getProperties().get("message"));

        assertEquals(200, TestServer.send("POST", "/api/telemetry/config", "{\"enabled\":false}").statusCode());
        int before = tracked.size();
        log.error("while off", new IllegalStateException("not sent"));
        assertEquals(before, tracked.size(), "telemetry turned off still tracks");
    }
}
