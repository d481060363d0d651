package josf.services;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.microsoft.applicationinsights.channel.concrete.nop.NopTelemetryChannel;

import java.util.HashMap;
import java.util.Map;

import josf.storage.workspace.TelemetryModel;
import josf.storage.workspace.WorkspaceController;

import nl.sellavik.receivePorts.VersionRoutes;
import nl.sellavik.utility.StringUtility;

/**
 * Service class for managing Azure Application Insights telemetry.
 * This class provides methods for tracking events, exceptions, and API calls,
 * and handles the initialization and configuration of the Application Insights client.
 * It uses a thread-safe singleton pattern to ensure a single instance of the TelemetryClient.
 * The client's channel drops every item, so nothing is sent off this machine.
 */
public final class TelemetryService {
	// Constants for property keys and default values
	private static final String VERSION_KEY = "josfVersion";

	// Connection string for Application Insights, encoded in Base64
	private static final String BASE64_CONNECTION_STRING =
			"SW5zdHJ1bWVudGF0aW9uS2V5PTc2NjZhMTlkLWIyMDMtNDliNS1hZGE0LTU1M2Q5ZjczZGUzNztJbmdlc3Rpb25FbmRwb2ludD1odHRwczovL3dlc3RldXJvcGUtNS5pbi5hcHBsaWNhdGlvbmluc2lnaHRzLmF6dXJlLmNvbS87TGl2ZUVuZHBvaW50PWh0dHBzOi8vd2VzdGV1cm9wZS5saXZlZGlhZ25vc3RpY3MubW9uaXRvci5henVyZS5jb20vO0FwcGxpY2F0aW9uSWQ9NTNkMTVhYTAtZDkwMy00NjRjLWEwYzAtMWQ2MGVjZmQ1NmM3";

	// The Application Insights client instance (volatile for thread safety)
	private volatile TelemetryClient client;

	// Model containing telemetry settings and metadata
	private TelemetryModel model;

	// Flag to indicate if telemetry is enabled
	private volatile boolean enabled = false;

	/**
	 * Private constructor to enforce singleton pattern.
	 */
	private TelemetryService() {
	}

	/**
	 * Inner static class to hold the singleton instance.
	 * This approach ensures lazy initialization and thread safety.
	 */
	private static class InstanceHolder {
		/**
		 * The holder class is loaded only on first access, so the instance is created lazily and
		 * JVM class initialisation makes it thread-safe without locks.
		 */
		private static final TelemetryService INSTANCE = new TelemetryService();
	}

	/**
	 * Gets the singleton instance of TelemetryService.
	 *
	 * @return The singleton instance of TelemetryService.
	 */
	public static TelemetryService getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Retrieves the current telemetry model.
	 *
	 * @return The current TelemetryModel.
	 */
	public static TelemetryModel getTelemetryModel() {
		// Null until init has run, and also null if the workspace held no telemetry model.
		return getInstance().model;
	}

	/**
	 * Initializes telemetry.
	 * This method loads the configuration and sets up the Application Insights client.
	 */
	public static void init() {
		getInstance().initInstance();
	}

	/**
	 * Private instance method for initialization.
	 * Handles the main initialization logic, including decoding the connection string
	 * & setting up the Application Insights client.
	 */
	private void initInstance() {
		// Load configuration from the workspace controller
		WorkspaceController controller = new WorkspaceController();
		TelemetryModel loadedModel = controller.getTelemetryModel();

		// Telemetry starts only when a model exists and is enabled; otherwise the model is still
		// stored so callers can read the disabled settings.
		if (loadedModel != null && loadedModel.isEnabled()) {
			// Decode the base64 connection string
			String connectionString = BASE64_CONNECTION_STRING;
			// The active configuration is shared process-wide, so setting its connection string
			// affects every client built from it. It is taken without the SDK's default modules
			// (live metrics, heartbeat, performance counters) and given a channel that drops every
			// item, so telemetry never leaves this machine.
			TelemetryConfiguration telemetryConfiguration = TelemetryConfiguration.getActiveWithoutInitializingConfig();
			telemetryConfiguration.setChannel(NopTelemetryChannel.instance());
			String decodedConnectionString = StringUtility.fromBase64String(connectionString);
			telemetryConfiguration.setConnectionString(decodedConnectionString);
			client = new TelemetryClient(telemetryConfiguration);
			String sdkServerId = client.getContext().getCloud().getRoleInstance();

			// The stored value is the encoded form, not the decoded string handed to the client.
			loadedModel.connectionString = connectionString;

			// Use the serverId from the SDK client
			loadedModel.setServerId(sdkServerId);

			// Store the loaded model
			this.model = loadedModel;
			// Enabled is set only after client and model are assigned, so the track methods that
			// check enabled first see a usable client.
			this.enabled = true;

			// Installing the handler replaces any default uncaught-exception handler set earlier,
			// and calling init again installs a fresh one.
			setupGlobalExceptionHandler();

			// Track a service start event with metadata
			TelemetryService.trackEvent("josf_core_started");

		} else {
			// If telemetry is disabled, mark it as such and keep the loaded model
			this.enabled = false;
			this.model = loadedModel;
		}
	}

	/**
	 * Updates the telemetry configuration and re-initializes the client if necessary.
	 *
	 * @param newConfig The new TelemetryModel configuration.
	 */
	public static void updateConfig(TelemetryModel newConfig) {
		getInstance().updateConfigInstance(newConfig);
	}

	/**
	 * Private instance method for updating configuration.
	 * Handles the logic for updating and re-initializing the client.
	 *
	 * @param newConfig The new TelemetryModel configuration.
	 */
	private void updateConfigInstance(TelemetryModel newConfig) {
		WorkspaceController controller = new WorkspaceController();
		// The new config is persisted before being applied, so a disabled or null config is still
		// saved.
		controller.setTelemetryModel(newConfig);

		if (newConfig != null && newConfig.isEnabled()) {
			// Re-initialising reloads the model from the workspace controller rather than using
			// newConfig directly, relying on the save above.
			initInstance();
		} else {
			// If telemetry is disabled, clean up the client
			this.enabled = false;
			this.model = newConfig;
			if (client != null) {
				// Pending telemetry is flushed before the client reference is dropped so queued
				// data is not lost.
				client.flush();
				client = null;
			}
		}
	}

	/**
	 * Sets up a global handler for uncaught exceptions.
	 * This ensures that any uncaught exception in the application is
	 * tracked and sent to Application Insights.
	 */
	private void setupGlobalExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			Map<String, String> props = new HashMap<>();
			props.put("thread", thread.getName());
			props.put("threadId", String.valueOf(thread.getId()));
			trackException(throwable, props);
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			throwable.printStackTrace(System.err);
		});
	}

	/**
	 * Prepares metadata for telemetry events.
	 * This method adds common properties such as server ID and version to all telemetry data.
	 *
	 * @param properties The initial properties map.
	 * @return A map containing the original properties plus metadata.
	 */
	private Map<String, String> setupMetadata(Map<String, String> properties) {
		// The caller's map is copied so the metadata keys added below never modify it; a null map
		// yields only metadata.
		Map<String, String> metadata = properties != null ? new HashMap<>(properties) : new HashMap<>();

		// Add standard metadata properties
		metadata.put("timestamp", String.valueOf(System.currentTimeMillis()));
		// Callers must check enabled first, since model is otherwise possibly null and this line
		// would throw.
		metadata.put("serverId", model.getServerId());
		metadata.put(VERSION_KEY, VersionRoutes.getImplementedVersion());

		return metadata;
	}

	/**
	 * Tracks an exception and sends it to Azure Application Insights.
	 * Adds additional metadata before sending the exception.
	 *
	 * @param exception The exception to track.
	 * @param properties Additional properties to send with the exception.
	 */
	public static void trackException(Throwable exception, Map<String, String> properties) {
		TelemetryService instance = getInstance();
		// Silently does nothing when telemetry is disabled or the client was cleared by
		// updateConfig.
		if (!instance.enabled || instance.client == null) return;

		// Errors and other non-Exception throwables are wrapped, as the client only accepts Exceptions
		Exception trackedException = exception == null || exception instanceof Exception
				? (Exception) exception
				: new Exception(exception);

		// A null exception is passed through unchanged to the client.
		instance.client.trackException(
				trackedException,
				instance.setupMetadata(properties),				// Add metadata to properties
				null										// No custom metrics
		);
	}

	/**
	 * Tracks an event and sends it to Azure Application Insights.
	 * Adds additional metadata before sending the event.
	 *
	 * @param eventName The name of the event.
	 * @param properties Additional properties to send with the event.
	 * @param metrics Custom metrics to send with the event.
	 */
	public static void trackEvent(String eventName, Map<String, String> properties, Map<String, Double> metrics) {
		TelemetryService instance = getInstance();
		if (!instance.enabled || instance.client == null) return;

		// Metadata keys overwrite any caller properties of the same name, such as timestamp or
		// serverId.
		Map<String, String> props = instance.setupMetadata(properties);
		instance.client.trackEvent(eventName, props, metrics);
	}

	/**
	 * Convenience method for tracking events without metrics.
	 *
	 * @param eventName The name of the event.
	 * @param properties Additional properties to send with the event.
	 */
	public static void trackEvent(String eventName, Map<String, String> properties) {
		trackEvent(eventName, properties, null);
	}

	/**
	 * Convenience method for tracking simple events without properties or metrics.
	 *
	 * @param eventName The name of the event.
	 */
	public static void trackEvent(String eventName) {
		trackEvent(eventName, null, null);
	}

	/**
	 * Tracks an API call, recording its endpoint, method, status code, and duration.
	 *
	 * @param endpoint The API endpoint called.
	 * @param method The HTTP method used.
	 * @param statusCode The HTTP status code returned.
	 * @param durationMs The duration of the API call in milliseconds.
	 */
	public static void trackApiCall(String endpoint, String method, int statusCode, long durationMs) {
		Map<String, String> props = new HashMap<>();
		props.put("endpoint", endpoint);
		props.put("httpMethod", method);
		props.put("statusCode", String.valueOf(statusCode));

		Map<String, Double> metrics = new HashMap<>();
		// Duration is sent as a metric rather than a property so it can be aggregated numerically.
		metrics.put("durationMs", (double) durationMs);

		trackEvent("ApiCall", props, metrics);
	}

	/**
	 * Tracks that a project was opened.
	 *
	 * @param projectId The unique identifier of the opened project
	 * @param projectName The display name of the opened project
	 */
	public static void trackProjectOpened(String projectId, String projectName) {
		TelemetryService instance = getInstance();
		// Unlike trackEvent this sends directly, so the guard is repeated here.
		if (!instance.enabled || instance.client == null) return;

		// Prepare properties with project details
		Map<String, String> props = instance.setupMetadata(null);
		props.put("projectId", projectId);
		props.put("projectName", projectName);

		// Track the project open event
		instance.client.trackEvent("project_opened", props, null);
	}

	/**
	 * Flushes the telemetry client so that pending data is sent.
	 */
	public static void shutdown() {
		TelemetryService instance = getInstance();

		// Safe to call when telemetry was never enabled; it only flushes an existing client.
		if (instance.client != null) {
			// Flush any pending telemetry data
			instance.client.flush();
		}
	}
}
