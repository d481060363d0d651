package josf.services;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * A custom Log4j2 Appender that bridges logging events to Azure Application Insights.
 * This class intercepts log events and forwards them to the TelemetryService for remote monitoring and diagnostics.
 */

@Plugin(name = "TelemetryAppender", category = "Core", elementType = "appender")
public class TelemetryAppender extends AbstractAppender {

	/**
	 * Constructs a new TelemetryAppender.
	 *
	 * @param name The name of the appender.
	 * @param filter The filter to apply to log events.
	 */
	protected TelemetryAppender(String name, Filter filter) {
		// Passing true for ignoreExceptions lets Log4j swallow failures thrown from append instead
		// of propagating them to the logging caller.
		super(name, filter, null, true, Property.EMPTY_ARRAY); // No layout; exceptions during append are ignored
	}

	/**
	 * Factory method for creating a TelemetryAppender instance.
	 *
	 * @param name The name of the appender.
	 * @param filter The filter to apply to log events.
	 * @return A new TelemetryAppender instance, or null if the name is not provided.
	 */
	@PluginFactory
	public static TelemetryAppender createAppender(
			@PluginAttribute("name") String name,
			@PluginElement("Filter") Filter filter) {

		// Log4j treats a null result from a plugin factory as a failed appender, so a missing name
		// disables it rather than throwing.
		if (name == null) {
			LOGGER.error("No name provided for TelemetryAppender");
			return null;
		}
		return new TelemetryAppender(name, filter);
	}

	/**
	 * Appends a log event to Application Insights if it meets the logging criteria.
	 * Only logs at the WARN level or higher are forwarded.
	 *
	 * @param event The log event to be processed.
	 */
	@Override
	public void append(LogEvent event) {
		// Filter out logs below WARN level
		if (event.getLevel().intLevel() > Level.WARN.intLevel()) {
			// Log4j orders levels with smaller intLevel meaning more severe, so WARN, ERROR and
			// FATAL pass and INFO, DEBUG and TRACE return here.
			return;
		}

		// Failures while sending are caught so that logging never throws into the code that
		// logged.
		try {
			Throwable throwable = event.getThrown();

			if (throwable != null) {
				// Log event includes an exception; send as an exception telemetry
				Map<String, String> properties = new HashMap<>();
				// Both branches send the same four properties; keep the keys in step so exception
				// and event telemetry can be queried alike.
				properties.put("logger", event.getLoggerName());
				properties.put("level", event.getLevel().toString());
				properties.put("thread", event.getThreadName());
				properties.put("message", event.getMessage().getFormattedMessage());

				TelemetryService.trackException(throwable, properties);
			} else {
				// Log event without an exception; send as a custom event
				Map<String, String> properties = new HashMap<>();
				properties.put("logger", event.getLoggerName());
				properties.put("level", event.getLevel().toString());
				properties.put("thread", event.getThreadName());
				properties.put("message", event.getMessage().getFormattedMessage());

				// Every non-exception event passing the level check is sent under this name,
				// including WARN events.
				TelemetryService.trackEvent("LogError", properties);
			}

		} catch (Exception e) {
			// Log the failure to send telemetry data
			LOGGER.error("Failed to send log to Application Insights", e);
		}
	}
}
