/*
 * HTTP and websocket handlers that manage the life of test contexts held in Starter.contextMap:
 * they start a context from posted preferences, read it, update its buffers, ping its browser,
 * stop it, and apply browser network mocks. Starting a context attaches a debounced subscriber
 * that pushes the serialized context to every socket in Starter.contextSockets. openSocket fills
 * that set, so socket clients see state changes without polling. startContext loads project
 * certificates and builds an SSL context before registering the context. stop undoes the work in
 * order: DB clients, drivers, downloaded files, hooks, and finally removal from the map. The mock
 * handlers need a Chrome driver with DevTools, and they rebuild the browser's single network
 * filter on each change.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import josf.action.web.WebAUT;
import josf.hooks.HooksController;
import josf.mock.MockRecorder;
import josf.model.KeyValuePair;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.mock.BrowserNetworkMock;
import josf.model.mock.MockTriggerResult;
import josf.security.certificate.CertificateController;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.receivePorts.environments.EnvironmentVariableRoutes;
import nl.sellavik.receivePorts.security.CertificateRoutes;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;
import nl.sellavik.test.TestContextController;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.remote.http.Filter;

import webApp.Starter;

public class TestContextRoutes {

	static josf.util.Logger log = josf.util.Logger.getLogger("TestContextRoutes");

	public static void start(RoutingContext routingContext) {
		startContext(routingContext, false);
	}

	public static void startDebug(RoutingContext routingContext) {
		startContext(routingContext, true);
	}

	public static void openSocket(RoutingContext routingContext) {
		log.trace("Request received to open a new websocket");

		// The upgrade is asynchronous and only a successful one registers the socket; failed
		// upgrades are ignored. The close handler takes the socket out of the broadcast set again,
		// so later broadcasts skip it.
		routingContext.request().toWebSocket(
				ar -> {
					if (ar.succeeded()) {
						ServerWebSocket result = ar.result();
						ar.result().closeHandler(closed -> {
							log.debug("Removing server socket");
							Starter.contextSockets.remove(result);
						});
						Starter.contextSockets.add(result);
					}
				});
	}

	private static void startContext(RoutingContext routingContext, boolean isDebug) {

		// The status is 201 unless the preferences cannot be read. In that case it is 422, with an
		// ErrorResponse that echoes the request body.
		int statusCode = HttpURLConnection.HTTP_CREATED;

		String projectId = routingContext.request().headers().get("project-id");

		JsonObject request = routingContext.body().asJsonObject();
		String title = routingContext.pathParam("title");
		JsonObject response = new JsonObject();

		try {
			// The Vert.x JSON is re-read through the shared Jackson mapper. A malformed or
			// mismatching body throws a JsonProcessingException, which is an IOException and is
			// caught below.
			TestPreferences preferences = ObjectMapper.getMapper().readValue(
					request.toString(),
					TestPreferences.class);

			// Debounces context updates. The first update after a quiet period is broadcast at
			// once and opens a 300 ms window. Later updates in that window only overwrite
			// pendingContext, and the last one is sent when the window closes. Example: updates at
			// 0, 100 and 200 ms send the 0 ms one immediately and drop the 100 ms one. The 200 ms
			// one goes out at 300 ms and opens a new window until 600 ms.
			Flow.Subscriber<TestContext> subscriber = new Flow.Subscriber<>() {

				private static final int DEBOUNCE_WINDOW_MS = 300;

				/** Handles the scheduled tasks */
				private final ScheduledExecutorService debounceExecutor = Executors.newScheduledThreadPool(1);
				/** True while a debounce window is open */
				private final AtomicBoolean debounceWindowActive = new AtomicBoolean(false);
				/** Holds the latest context captured during an active window */
				private final AtomicReference<TestContext> pendingContext = new AtomicReference<>();

				@Override
				public void onSubscribe(Flow.Subscription subscription) {
					// Demand is unbounded, so the publisher is never held back by this subscriber;
					// throttling is done only by the debounce window.
					subscription.request(Long.MAX_VALUE);
					log.trace("Completed. Subscriber is subscribed.");
				}

				@Override
				public void onNext(TestContext updatedContext) {
					// compareAndSet lets exactly one caller open the window, even when updates
					// arrive from several threads at once.
					if (debounceWindowActive.compareAndSet(false, true)) {
						broadcastContext(updatedContext);
						debounceExecutor.schedule(this::onDebounceWindowExpired, DEBOUNCE_WINDOW_MS, TimeUnit.MILLISECONDS);
					} else {
						pendingContext.set(updatedContext);
					}
				}

				private void onDebounceWindowExpired() {
					// The pending value is taken before the flag is cleared. An update arriving in
					// between still sees an active window, so it is stored in pendingContext
					// rather than dropped.
					TestContext pending = pendingContext.getAndSet(null);
					debounceWindowActive.set(false);
					if (pending != null) {
						// This runs on the debounce thread. Re-entering onNext broadcasts the held
						// context and opens a fresh window, so a steady stream emits at most one
						// message per 300 ms.
						onNext(pending);
					}
				}

				private void broadcastContext(TestContext context) {
					try {
						// The context is encoded once per broadcast and the same string goes to
						// each socket. Encoding errors are logged here rather than thrown back to
						// the publisher.
						String rawContext = buildJSONcontext(context).encode();
						log.trace("Sending context on socket");
						Starter.contextSockets.forEach(
								socket -> socket.writeTextMessage(rawContext));
					} catch (Exception e) {
						log.error("Something went wrong with encoding: " + e, e);
					}
				}

				@Override
				public void onError(Throwable throwable) {
					log.error(throwable);
				}

				@Override
				public void onComplete() {
					log.trace("Completed. Subscriber is completed.");
					// Stops the single debounce thread once the publisher signals completion.
					debounceExecutor.shutdown();
				}
			};

			// init receives the subscriber, so updates the context publishes reach the sockets
			// through the debounce above.
			final TestContext ctx = TestContext.init(subscriber);
			ctx.setPreferences(preferences);
			ctx.setProjectId(projectId);
			ctx.setDebug(isDebug);
			ctx.setTitle(title);

			// Runs before the context is put in contextMap, so any SSL context is set before other
			// handlers can find the context by id.
			certificateSetup(projectId, ctx);

			// The active environment's variables are copied into the buffers with putAll, which
			// overwrites same-named keys. With no active environment, nothing is loaded.
			if(preferences.activeEnvironmentId != null) {
				Map<String, String> envVars = EnvironmentVariableRoutes.getVariablesByEnvironmentId(projectId, preferences.activeEnvironmentId);
				ctx.getBuffers().putAll(envVars);
			}

			// Every other handler finds the context by this id, so from here on it is reachable.
			Starter.contextMap.put(ctx.getId(), ctx);
			updateSecretsInLogger(ctx);
			// Hooks run only after registration and after the logger has received the secrets.
			HooksController.runAfterTestContextStartsHooks(ctx);
			response = TestContextRoutes.buildJSONcontext(ctx);


		} catch (IOException readError) {
			statusCode = 422;
			response = new ErrorResponse("1", readError.getMessage(), request).getErrorResponse();
		}

		// Write the response
		routingContext.response()
				.setStatusCode(statusCode)
				.putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	/**
	 * Extract all secrets and pass them to logger to make sure they are all replaced in logs
	 * @param ctx test context containing context
	 */
	private static void updateSecretsInLogger(TestContext ctx) {

		// Starts empty, so a locked store or a read failure still calls Logger.setSecrets, with no
		// secrets.
		Set<String> secrets = new HashSet<>();

		try {
			if (SecretStorageRoutes.isUnlocked(ctx.getProjectId())) {
				// Each stored key is resolved to its value for the active environment, and null
				// values are dropped. The set replaces the empty one only if the whole stream
				// finishes without throwing.
				secrets = SecretStorageRoutes.getCurrentKeys(ctx.getProjectId()).stream()
						.map(alias -> SecretStorageRoutes.getSecret(alias, ctx.getPreferences().activeEnvironmentId,
								ctx.getProjectId()))
						.filter(Objects::nonNull)
						.collect(Collectors.toSet());
			}
		} catch (IOException|IllegalArgumentException readError) {
			log.warn("Unable to load secrets into logger: " + readError.getMessage());
		}

		Logger.setSecrets(secrets);
	}

	public static void stop(RoutingContext routingContext) {

		// The status is 200 even when no context has the id; the body is then an empty object. Any
		// exception during teardown gives 422. Because removal is the last step, the context then
		// stays in contextMap.
		int statusCode = HttpURLConnection.HTTP_OK;

		String contextId = routingContext.request().getParam("id");
		JsonObject response = new JsonObject();

		try {
			final TestContext ctx = Starter.contextMap.get(contextId);
			if (ctx != null) {
				response.put("id", ctx.getId());
				
				// Close DB clients
				if (!ctx.getDbClients().isEmpty()) {
					// Each DB client is closed; the isEmpty check only skips an empty loop.
					ctx.getDbClients().forEach((id,client) -> client.close());
				}

				// Quit Selenium webdriver
				if (!ctx.getWebAUTList().isEmpty()) {
						// Guard against a concurrent modification of the WebAUT list
						try {
							// For each browser with a live driver, the CDP interceptor is closed
							// and the before-stop hooks run, then the driver quits. The after-stop
							// hooks run even if quit throws, but that exception still reaches the
							// outer catch and gives 422.
							ctx.getWebAUTList().forEach(webAUT -> {
							if (webAUT.getWebDriver() != null) {

								// close CDP connection, for the webdriver interceptor
								if (null != webAUT.getInterceptor()) {
									webAUT.getInterceptor().close();
								}

								HooksController.runBeforeWebDriverStopsHooks(ctx);

								try {
									webAUT.getWebDriver().quit();
								} finally {
									HooksController.runAfterWebDriverStopsHooks(ctx);
								}
							}
						});
					} catch (ConcurrentModificationException error) {
						// Teardown goes on to the file cleanup after this warning.
						log.warn("There was a concurrent modification. Clearing the web list");
					}
				}

				// Delete files we said we would
				ctx.getDownloadedFiles()
				.stream()
				.forEach(file -> {
					// Only files flagged for deletion are removed. A failed delete is logged and
					// the loop moves on to the next file.
					if (file.isShouldDelete()) {
						try {
							Files.delete(Paths.get(file.getFilePath()));
						} catch (IOException e) {
						 log.error(
							 String.format(
								 "An error occured during the deletion of a downloaded file: %s", 
								   file.getFilePath()),
									e);
							}
					}
				});

				// Run the stop hooks and close the context
				HooksController.runBeforeTestContextStopsHooks(ctx);
				// The context is closed before removal, so if close throws, the id still resolves
				// to this context.
				ctx.close();
				Starter.contextMap.remove(contextId);
			}
		} catch (Exception exception) {

			statusCode = 422;
			response = new ErrorResponse("1", exception.getMessage(), contextId).getErrorResponse();
		}

		// Write the response
		routingContext.response()
				.setStatusCode(statusCode)
				.putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	/**
	 * Always answers 200, with the probe result in the status field. The id must name a registered
	 * context.
	 */
	public static void pingBrowser(RoutingContext routingContext) {

		int statusCode = HttpURLConnection.HTTP_OK;

		String ctxId = routingContext.pathParam("id");
		TestContext ctx = Starter.contextMap.get(ctxId);
		WebAUT aut = ctx.getWebAUT();
		JsonObject response = new JsonObject();
		String status;

		// Check whether the active browser still responds
		if (aut != null) {
			try {
				// Any driver call serves as a liveness probe; getCurrentUrl throws once the
				// browser session can no longer be reached.
				aut.getWebDriver().getCurrentUrl();
				status = "ok";
			} catch (Exception e) {
				status = "connection lost";
			}
		} else {
			status = "not active";
		}

		response.put("status", status);

		// Write the response
		routingContext.response()
				.setStatusCode(statusCode)
				.putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	private static boolean alertIsPresent(WebAUT webAUT) {
		try {
			// switchTo().alert() throws a WebDriverException subtype when no alert is open, and
			// that exception is the only signal used here.
			webAUT.getWebDriver().switchTo().alert();

		} // catch exception if there are no alerts
		catch (WebDriverException noAlert) {
			return false;
		}
		return true;
	}
	public static void read(RoutingContext routingContext) {

		String ctxId = routingContext.pathParam("id");
		TestContext ctx = Starter.contextMap.get(ctxId);
		// An unknown id gives 404 with an empty JSON object, because buildJSONcontext returns {}
		// for null.
		int statusCode = ctx != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND;

		JsonObject response = buildJSONcontext(ctx);

		// Write the response
		routingContext.response()
				.setStatusCode(statusCode)
				.putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	/**
	 * Snapshot of a context, used for HTTP replies and socket broadcasts. Each collection goes
	 * through Json.encode and is re-parsed, so it becomes a Vert.x JsonObject or JsonArray.
	 * Buffers and preferences must encode to objects and the lists to arrays, or the constructors
	 * throw. A null context gives an empty object.
	 */
	public static JsonObject buildJSONcontext(TestContext ctx) {
		JsonObject response = new JsonObject();
		if (ctx != null) {
			// Only each browser's path is exposed, in list order.
			response.put("webAutTitleList", ctx.getWebAUTList()
				.stream()
				.map(webAut -> webAut.getPath())
				.toArray());
			response.put("buffers", new JsonObject(Json.encode(ctx.getBuffers())));
			response.put("preferences", new JsonObject(Json.encode(ctx.getPreferences())));
			response.put("status", ctx.getStatus());
			response.put("apiResponses", new JsonArray(Json.encode(ctx.getApiResponses())));
			response.put("accessibilityReports", new JsonArray(Json.encode(ctx.getAccessibilityReports())));
			response.put("activatedMocks", new JsonArray(Json.encode(ctx.getActiveMocks())));
			response.put("downloadedFiles", new JsonArray(Json.encode(ctx.getDownloadedFiles())));
			response.put("id", ctx.getId());
			response.put("cookies", ctx.getCookies());
			response.put("isDebug", ctx.isDebug());
		}
		return response;
	}

	public static void updateVariables(RoutingContext routingContext) {

		String ctxId = routingContext.pathParam("id");
		// Any value other than a case-insensitive "true", including a missing parameter, parses to
		// false.
		Boolean emptyReplacement = Boolean.parseBoolean(routingContext.pathParam("emptyReplacement"));
		TestContext ctx = Starter.contextMap.get(ctxId);
		// An unknown id gives 404, and the reply body is then an empty JSON array.
		int statusCode = ctx != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND;

		List<KeyValuePair> parsedList = new ArrayList<>();

		// Parse the request body into a list of KeyValuePairs
		// Check the context if it is called with the requirements that the
		// values may not be empty
		if (ctx != null) {
			// The body must be a JSON array of key/value objects.
			List<KeyValuePair> request = Arrays.asList(
				routingContext.body().asPojo(KeyValuePair[].class)
			);

			// Translate buffers in the key and value of every pair
			// This will validate the key and value for every pair, if an
			// error occurs return a 422 HTTP response, otherwise continue
			for(KeyValuePair item : request) {
				// Every pair is translated before any is stored, so one failing pair answers 422
				// and leaves the buffers untouched. Keys are translated as well as values, so a
				// key can itself be built from buffers.
				try {
					KeyValuePair parsedItem = new KeyValuePair();
					parsedItem.key = ActionRoutes.translateBuffers(item.key, ctx, emptyReplacement);
					parsedItem.value = ActionRoutes.translateBuffers(item.value, ctx, emptyReplacement);
					parsedList.add(parsedItem);
				} catch(IllegalArgumentException functionParseError) {
					statusCode = 422;
					String errorMessage = String.format(
							"Error during updating the variable `%s` with value `%s`. Error message: \r\n%s",
							item.key,
							item.value,
							functionParseError.getLocalizedMessage());
					routingContext.response()
							.setStatusCode(statusCode)
							.end(new ErrorResponse("0", errorMessage, request.toString(), functionParseError)
									.getErrorResponse()
									.toBuffer());
					return;
				}
			}
			
			for(KeyValuePair keyValuePair : parsedList) {
				// Pairs are stored in request order, and the reply echoes the translated list.
				ctx.addBuffer(keyValuePair.key, keyValuePair.value);
			}
		}

		// Write the response
		routingContext.response()
				.setStatusCode(statusCode)
				.end(Json.encode(parsedList));
	}

	public static void bufferToText(RoutingContext routingContext) {

		String ctxId = routingContext.pathParam("id");
		String sentence = routingContext.body().asString();

		TestContext ctx = Starter.contextMap.get(ctxId);
		// An unknown id gives 404 with only the sentence. For a known id, a translation is added,
		// and it falls back to the unchanged sentence on any error.
		int statusCode = ctx != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND;

		JsonObject response = new JsonObject();
		response.put("sentence", sentence);

		if (ctx != null) {
			try {
				String translation = ActionRoutes.translateBuffers(sentence, ctx);
				response.put("translation", translation);
			} catch (Exception someError) {
				//if anything goes wrong just return the original without modifying
				response.put("translation", sentence);
			}
		}

		// Write the response
		routingContext.response()
				.setStatusCode(statusCode)
				.putHeader("content-type", "application/json; charset=utf-8")
				.end(Json.encodePrettily(response));
	}

	/**
	 * Setup the enabled certificates before the test context starts,
	 * so that this only needs to be done once at the start and not for every web driver individually.
	 * @param projectId the project we are testing.
	 */
	private static void certificateSetup(String projectId, TestContext ctx) {
		//get the location of the project directory
		String location = Starter.getWorkspace().getProject(projectId).getLocation();
		log.info("### CERTIFICATE SETUP ###");
		//for all certificates that are added
		CertificateRoutes.getAllAliases(projectId)
			.forEach(certificateAlias -> {
				try {
					// A controller is fetched for each alias. Any Throwable for one alias is
					// logged and the loop moves on to the next alias.
					CertificateController certificateController = CertificateRoutes.getController(location, ctx);
					//check if the certificate is added otherwise add the certificate
					if (!certificateController.certificateExists(certificateAlias)) {
						log.info(String.format("Enabling certificate `%s`", certificateAlias));
						String certificatePath = CertificateRoutes.getCertificatePath(certificateAlias, projectId)
							.toString();
							certificateController.addCertificate(certificatePath, certificateAlias);
					} else {
						log.info(String.format("Already enabled certificate `%s`", certificateAlias));
					}
		  } catch (
			  Throwable error
		  ) {
			log.fatal(
				"An error occurred during the enabling of certificates."
			);
			log.fatal(error);
		  }
		});

		try {
			// The store path and password may contain buffer references; both are resolved against
			// the context before use.
			String storePath = ActionRoutes.translateBuffers(
				ctx.getPreferences().securitySettings.certificateSettings.storePath, ctx);
			String storePassword = ActionRoutes.translateBuffers(
				ctx.getPreferences().securitySettings.certificateSettings.storePassword, ctx);
			File keyFile = Paths.get(storePath).toFile();

			KeyStore keystore = null;
			if (keyFile.exists()) {
				// KeyStore.getInstance(File, char[]) detects the store type from the file and
				// loads it with the password. A missing file leaves keystore null, so only the JDK
				// trust anchors are used.
				keystore = KeyStore.getInstance(keyFile, storePassword.toCharArray());
			} else {
				log.warn(String.format(
					"SSL keystore file not found at: %s — falling back to default Java cacerts only", storePath));
			}

			// Creates a fresh, empty in-memory store of the default type. load(null, null) must
			// run before any entry can be set.
			KeyStore mergedTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			mergedTrustStore.load(null, null);

			boolean hasTrustedCerts = false;

			File defaultCacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile();
			if (!defaultCacerts.exists()) {
				log.error(String.format("Default Java cacerts not found at: %s", defaultCacerts.getAbsolutePath()));
			} else {
				// Every JDK trust anchor is copied under its own alias.
				KeyStore defaultTrust = KeyStore.getInstance(defaultCacerts, "changeit".toCharArray());
				Enumeration<String> defaultAliases = defaultTrust.aliases();
				while (defaultAliases.hasMoreElements()) {
					String alias = defaultAliases.nextElement();
					mergedTrustStore.setCertificateEntry(alias, defaultTrust.getCertificate(alias));
				}
				hasTrustedCerts = true;
			}

			KeyManager[] keyManagers = null;

			if (keystore != null) {
				Enumeration<String> customAliases = keystore.aliases();
				while (customAliases.hasMoreElements()) {
					String alias = customAliases.nextElement();
					if (keystore.isCertificateEntry(alias)) {
						// Only the custom store's trusted-certificate entries are added. The
						// prefix stops an alias equal to a JDK one from overwriting it. Key
						// entries are not copied here; they are used below for client
						// authentication.
						mergedTrustStore.setCertificateEntry("custom_" + alias, keystore.getCertificate(alias));
						hasTrustedCerts = true;
					}
				}

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The key managers use the store password, so the private keys must share it.
				kmf.init(keystore, storePassword.toCharArray());
				keyManagers = kmf.getKeyManagers();
			}

			// With nothing trusted, no SSL context is set on the test context.
			if (!hasTrustedCerts) {
				log.error("No trusted certificates available (neither Java cacerts nor custom keystore). SSL context not cached.");
				return;
			}

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(mergedTrustStore);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null keyManagers array means no client certificate is offered.
			sslContext.init(keyManagers, trustManagers, SecureRandom.getInstanceStrong());

			ctx.setSslContext(sslContext);
			log.info("SSL context cached successfully for test context");
		} catch (Exception e) {
			// Errors are only logged, and the test context starts without a cached SSL context.
			log.error(String.format("Failed to cache SSL context: %s", e.getMessage()), e);
		}
	}


	/**
	 * Add the mock to the current list of active mocks
	 * and intercept the browser traffic with all mocks of the web AUT
	 * @param routingContext
	 */
	public static void applyMock(RoutingContext routingContext) {
		// The reply is 202 on success. It is 417 when the driver is not Chrome with DevTools, and
		// the mock is then not stored. It is 400 when the body cannot be parsed or getWebAUT
		// throws ApplicationUnderTestException.
		int statusCode = HttpURLConnection.HTTP_ACCEPTED;
		String contextId = routingContext.request()
				.getParam("id");

		try {
			BrowserNetworkMock newMock = ObjectMapper.getMapper().
					readValue(routingContext.body().asString(), BrowserNetworkMock.class);
			TestContext ctx = Starter.contextMap.get(contextId);
			TestContextController controller = new TestContextController(ctx);

			WebDriver driver = controller.getWebAUT().getWebDriver();
			Optional<DevTools> possibleDevTools = driver instanceof HasDevTools ? ((HasDevTools) driver).maybeGetDevTools() : Optional.empty();

			if (!possibleDevTools.isPresent() || !(driver instanceof ChromeDriver)) {
				statusCode = 417;
				routingContext.response().setStatusCode(statusCode).end();
					return;
			}

			// The mock goes on the web AUT, whose list feeds the filter, and into the context's
			// active mocks, which buildJSONcontext reports.
			controller.getWebAUT().addBrowserNetworkMock(newMock);
			ctx.addMock(newMock.getId());

			DevTools tools = possibleDevTools.get();
			// A CDP session must exist for the current window before the network domain can be
			// used.
			tools.createSessionIfThereIsNotOne(driver.getWindowHandle());
			applyRemainingMocks(ctx, tools);
		} catch (IOException | ApplicationUnderTestException e) {
			log.error(e);
			statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
		}

		routingContext.response()
				.setStatusCode(statusCode)
				.end();
	}

	/**
	 * Replaces the browser's network filter. The previous filter is reset first, and when no mocks
	 * remain none is installed, so traffic flows normally.
	 */
	private static void applyRemainingMocks(TestContext ctx, DevTools tools) {
		tools.getDomains().network().resetNetworkFilter();
		if (ctx.getWebAUT().getBrowserNetworkMocks().isEmpty()) {
				return;
		}

		Filter f = next -> {
				return request -> {
					// We run this each time so we rebind to newly added mocks.
					for (BrowserNetworkMock mock : ctx.getWebAUT().getBrowserNetworkMocks()) {
						SendableRequest ourRequest = mock.getBrowserNetwork().getRequest();
						MockTriggerResult result = MockRecorder.matchesRequest(request, ourRequest, mock.getRules());

						// The first matching mock in list order wins. Its trigger is recorded on
						// the context and its stored response is returned without contacting the
						// server.
						if (result.isMatch()) {
							ApiResponse ourResponse = mock.getBrowserNetwork().getResponse();

							// Notify the test context that this mock was triggered
							ctx.triggerMock(mock.getId());

							return MockRecorder.toResponse(ourResponse, ctx);
						}
					}

					// With no match, the request passes to the next handler in the chain.
					return next.execute(request);
				};
		};

		tools.getDomains().network().interceptTrafficWith(f);
	}

	/**
	 * Remove the mock from the current list of active mocks
	 * and re-apply the remaining mocks to the browser traffic
	 * @param routingContext
	 */
	public static void deleteMock(RoutingContext routingContext) {
		// The reply is 204 on success and 417 without Chrome DevTools. The mock is removed from
		// the context before the driver check, so the removal stands even when 417 is returned.
		int statusCode = HttpURLConnection.HTTP_NO_CONTENT;
		String contextId = routingContext.request()
				.getParam("ctxId");
		String mockId = routingContext.request()
				.getParam("mockId");
		TestContext ctx = Starter.contextMap.get(contextId);
		ctx.removeMock(mockId);
		TestContextController controller = new TestContextController(ctx);
		try {
			WebDriver driver = controller.getWebAUT().getWebDriver();
			Optional<DevTools> possibleDevTools = driver instanceof HasDevTools ? ((HasDevTools) driver).maybeGetDevTools() : Optional.empty();

			if (!possibleDevTools.isPresent() || !(driver instanceof ChromeDriver)) {
				statusCode = 417;
				routingContext.response().setStatusCode(statusCode).end();
				return;
			}

			DevTools tools = possibleDevTools.get();
			tools.createSessionIfThereIsNotOne(driver.getWindowHandle());
			applyRemainingMocks(ctx, tools);
		} catch (IOException | ApplicationUnderTestException e) {

		}

		routingContext.response()
				.setStatusCode(statusCode)
				.end();
	}
}
