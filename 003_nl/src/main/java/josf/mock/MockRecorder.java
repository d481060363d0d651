/*
 * Links a Selenium browser session to a WebSocket client in two modes: recording, where DevTools
 * network events are turned into request and response pairs and streamed to the client as JSON,
 * and debugging, where a mock's request is compared with each browser request. In recording mode
 * each CDP listener stores its event in a per-request NetworkState. tryFinalize converts the state
 * once request, response and finished events are all present, and posts the result on the Vert.x
 * context. In debug mode a NetworkInterceptor filter calls matchesRequest and then either returns
 * the mock's response (after buffer translation and a replayed delay) or forwards the real
 * request. The filter sends the MockTriggerResult to the socket. stop relies on the DevTools
 * session that start opened, so start must run first.
 */
package josf.mock;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.restassured.http.Method;
import io.vertx.core.Vertx;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.Json;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import josf.action.web.BrowserNetwork;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Parameter;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.NoAuthentication;
import josf.model.mock.BrowserNetworkMock;
import josf.model.mock.BrowserNetworkMockRules;
import josf.model.mock.MockTriggerResult;
import josf.model.mock.TRIGGER;
import josf.model.mock.TriggerReason;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.ActionRoutes;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.devtools.NetworkInterceptor;
import org.openqa.selenium.devtools.v156.network.Network;
import org.openqa.selenium.devtools.v156.network.model.LoadingFailed;
import org.openqa.selenium.devtools.v156.network.model.LoadingFinished;
import org.openqa.selenium.devtools.v156.network.model.PostDataEntry;
import org.openqa.selenium.devtools.v156.network.model.Request;
import org.openqa.selenium.devtools.v156.network.model.RequestId;
import org.openqa.selenium.devtools.v156.network.model.RequestWillBeSent;
import org.openqa.selenium.devtools.v156.network.model.Response;
import org.openqa.selenium.devtools.v156.network.model.ResponseReceived;
import org.openqa.selenium.remote.http.Contents;
import org.openqa.selenium.remote.http.Filter;
import org.openqa.selenium.remote.http.HttpRequest;
import org.openqa.selenium.remote.http.HttpResponse;

/**
 * Keeps the test context from construction; the recording fields vertx, socket and devTools are
 * assigned only in enableCDPRecorder.
 */
public class MockRecorder {

	/**
	 * Source of the web driver in start, debug and enableCDPRecorder; it is read on each call, not
	 * cached.
	 */
	private TestContext context;
	/**
	 * Set by enableCDPRecorder; tryFinalize posts socket writes onto this instance's context.
	 */
	private Vertx vertx;
	/**
	 * Recording target; tryFinalize writes to it only while it is open.
	 */
	private ServerWebSocket socket;
	/**
	 * Null until enableCDPRecorder runs; stop and the CDP response conversion both dereference it,
	 * so they need a prior successful start.
	 */
	private DevTools devTools;
	private static Logger log = Logger.getLogger("MockRecorder");

	MockRecorder(TestContext ctx) {
		this.context = ctx;
	}

	/**
	 * Checks if DevTools for the given driver is available
	 * 
	 * @param driver The driver to inspect
	 * @return {@code true} is DevTools are available, {@code false} otherwise
	 */
	public static boolean canRecord(WebDriver driver) {
		// The instanceof test guards the cast on the next line; any driver without DevTools
		// support reports false here.
		if (!(driver instanceof HasDevTools))
			return false;
		// Empty when the driver type supports DevTools but no connection can be made, which also
		// counts as not recordable.
		Optional<DevTools> possibleDevTools = ((HasDevTools) driver).maybeGetDevTools();
		return possibleDevTools.isPresent();
	}

	/**
	 * Enables the network interceptor that will send all browser requests and
	 * received responses to the WebSocket client
	 * 
	 * @param socket T Server web socket used by the client to connect to
	 * @param vertx  The Vertx instance for this application
	 * @throws ApplicationUnderTestException when the web driver does not support
	 *                                       CDP recording
	 */
	public void start(ServerWebSocket socket, Vertx vertx) throws ApplicationUnderTestException {
		// The driver is fetched from the context at call time, so a driver swapped after
		// construction is the one checked.
		WebDriver driver = this.context.getWebAUT().getWebDriver();

		// Recording listeners are installed only when DevTools is available; otherwise the caller
		// gets an exception and no state changes.
		if (canRecord(driver)) {
			enableCDPRecorder(vertx, socket);
		} else {
			throw new ApplicationUnderTestException(
					"Requested web browser does not support request recordings (no DevTools or Chrome Driver)");
		}
	}

	/**
	 * Enables the network interceptor that will return the configured mock
	 * response, if set and the mock Matches the incoming request.
	 * 
	 * @param socket    Server web socket used by the client to connect to
	 * @param mock      The mock that should be used during this debugging session
	 * @param ctx       The current context
	 * @throws ApplicationUnderTestException when the web driver does not support
	 *                                       CDP recording
	 */
	public void debug(ServerWebSocket socket, BrowserNetworkMock mock, TestContext ctx)
			throws ApplicationUnderTestException {
		// The driver comes from this.context, while the ctx argument is passed on to the filter
		// for buffer translation in the mocked response.
		WebDriver driver = this.context.getWebAUT().getWebDriver();

		if (canRecord(driver)) {
			// The interceptor wraps the driver so the debugger filter sees every browser request;
			// the WebAUT receives it through setInterceptor.
			this.context.getWebAUT().setInterceptor(new NetworkInterceptor(driver, browserNetworkDebugger(socket, mock, ctx)));
		} else {
			throw new ApplicationUnderTestException(
					"Requested web browser does not support request recordings (no DevTools or Chrome Driver)");
		}
	}

	/**
	 * Disables the recorder
	 */
	public void stop() {
		// Removes the listeners added in enableCDPRecorder; pending NetworkState entries stay in
		// the map and the session is not closed here.
		this.devTools.clearListeners();
	}

	/**
	 * Stores vertx and socket before any listener is added, because the listeners reach
	 * tryFinalize, which needs both.
	 */
	void enableCDPRecorder(Vertx vertx, ServerWebSocket socket) {
		this.vertx = vertx;
		this.socket = socket;

		// The cast does not fail here because start calls this only after canRecord returned true
		// for the same driver.
		devTools = ((HasDevTools) context.getWebAUT().getWebDriver()).getDevTools();
		// Closing before createSession drops any session from an earlier start, so listeners are
		// attached to a fresh session.
		devTools.close();
		devTools.createSession();

		// All buffer limits and flags are left empty, so Network.enable runs with the browser's
		// defaults.
		Optional<Integer> maxTotalBufferSize = Optional.empty();
		Optional<Integer> maxResourceBufferSize = Optional.empty();
		Optional<Integer> maxPostDataSize = Optional.empty();
		Optional<Boolean> reportDirectSocketTraffic = Optional.empty();

		Optional<Boolean> enableDurableMessages = Optional.empty();

		// The network domain must be enabled before the requestWillBeSent and related events are
		// emitted to the listeners below.
		devTools.send(Network.enable(
				maxTotalBufferSize,
				maxResourceBufferSize,
				maxPostDataSize,
				reportDirectSocketTraffic,
				enableDurableMessages));

		// Request event
		devTools.addListener(Network.requestWillBeSent(), e -> {
			// Every listener keys its state by the CDP request id, so events for one request meet
			// in the same NetworkState whatever order they arrive in.
			String id = e.getRequestId().toString();
			NetworkState s = newNetworkState(id);
			s.req = e;
			s.startTs = e.getTimestamp().toJson().doubleValue();
			// Each listener calls tryFinalize, so whichever of the three required events arrives
			// last triggers the conversion.
			tryFinalize(id);
		});

		devTools.addListener(Network.responseReceived(), e -> {
			String id = e.getRequestId().toString();
			// computeIfAbsent also creates the state here, so a response seen before its request
			// is kept until the request event arrives.
			NetworkState s = newNetworkState(id);
			s.resp = e;
			tryFinalize(id);
		});

		// Completion event
		devTools.addListener(Network.loadingFinished(), e -> {
			String id = e.getRequestId().toString();
			NetworkState s = newNetworkState(id);
			s.fin = e;
			// The finished event's timestamp is also the end time that tryFinalize reads from
			// s.fin.
			s.endTs = e.getTimestamp().toJson().doubleValue();
			tryFinalize(id);
		});

		devTools.addListener(Network.loadingFailed(), e -> {
			String id = e.getRequestId().toString();
			NetworkState s = newNetworkState(id);
			// A failed load never reaches tryFinalize; the request is not reported to the client.
			s.fail = e;
			s.endTs = e.getTimestamp().toJson().doubleValue();
			// Dropping the id removes any partial events already collected; a later event with the
			// same id would start a new empty state through computeIfAbsent.
			states.remove(id); // avoid leaks
		});
	}

	private Filter browserNetworkRecorder(ServerWebSocket socket, Vertx vertx) {
		return next -> req -> {
			Date start = new Date();
			HttpResponse httpResponse = null;
			try {
				httpResponse = next.execute(req);

				try {
					long executionTime = new Date().getTime() - start.getTime();
					SendableRequest ourRequest = toRequest(req);
					ApiResponse ourResponse = toResponse(httpResponse);
					ourResponse.timeMs = executionTime;
					BrowserNetwork pair = new BrowserNetwork(ourRequest, ourResponse);

					vertx.runOnContext(v -> {
						if (!socket.isClosed()) {
							socket.writeTextMessage(Json.encode(pair));
						}
					});

				} catch (Throwable errorOnParse) {
					// Do not allow errors on parsing the request/responses
					log.error(errorOnParse);
				}
			} catch (Throwable errorOnSend) {
				log.error("Unable to execute request", errorOnSend);
				throw errorOnSend;
			}
			return httpResponse;
		};
	}

	/**
	 * Builds the per-request debug filter; the mock and ctx are captured once, so every
	 * intercepted request is compared with the same mock.
	 */
	private Filter browserNetworkDebugger(ServerWebSocket socket, BrowserNetworkMock mock, TestContext ctx) {
		return next -> req -> {
			SendableRequest ourRequest = mock.getBrowserNetwork().getRequest();
			// Compares the live request with the mock's stored request; the result collects one
			// reason per check performed.
			MockTriggerResult result = matchesRequest(req, ourRequest, mock.getRules());

			result.setMockedRequest(ourRequest);
			// Both the expected and the actual request are attached so the client can show them
			// side by side.
			result.setActualRequest(toRequest(req));
			HttpResponse httpResponse;

			// On a match the real server is not contacted; the mock's response is built, including
			// its replayed delay.
			if (result.isMatch()) {
				ApiResponse ourResponse = mock.getBrowserNetwork().getResponse();
				httpResponse = toResponse(ourResponse, ctx);
			} else {
				// Execute the real request
				httpResponse = next.execute(req);
			}

			// A result is sent for every intercepted request, matched or not, after the response
			// has been obtained.
			socket.writeTextMessage(Json.encode(result));
			return httpResponse;
		};
	}

	/**
	 * The \A delimiter (start of input) makes the whole stream one token; an empty stream yields
	 * no token, hence the "" default. Closing the scanner also closes the stream.
	 */
	private static String getContentFromInputStream(InputStream inputStream, Charset charset) {
		Scanner scanner = new Scanner(inputStream, charset).useDelimiter("\\A");
		String content = scanner.hasNext() ? scanner.next() : "";
		scanner.close();

		return content;
	}

	/**
	 * Checks run in a fixed order: method, path, parameters, headers, cookies, body. Each stage
	 * adds its reasons, and the first failing stage returns at once, so later stages leave no
	 * reasons in the result.
	 */
	public static MockTriggerResult matchesRequest(HttpRequest actualRequest, SendableRequest ourRequest,
			BrowserNetworkMockRules rules) {
		MockTriggerResult result = new MockTriggerResult();

		try {
			// Both method names are lowercased, so the comparison is case-insensitive whatever the
			// ignoreCasing rule says.
			boolean methodMatches = ourRequest.method.toString().toLowerCase()
					.equals(actualRequest.getMethod().name().toLowerCase());
			String methodReason = methodMatches ? "The actual method is equal to the given method"
					: "The actual method is not equal to the given method";
			result.addTriggerReason(TRIGGER.METHOD, methodMatches, "The request method should be equal", methodReason,
					actualRequest.getMethod().name().toLowerCase(), ourRequest.method.toString().toLowerCase());

			if (!methodMatches)
				return result;

			// URIBuilder parses the raw URI; a syntax error skips every later stage and lands in
			// the catch below as a PATH reason.
			var uri = new URIBuilder(actualRequest.getUri());

			// Path matches
			TriggerReason pathTrigger = matchPath(ourRequest.path, uri.getPath(), rules.isPathFullMatch(),
					rules.isIgnoreCasing());
			result.addTriggerReason(pathTrigger);
			if (!pathTrigger.isMatches())
				return result;

			// Parameter matches
			if (rules.isParametersFullMatch() && ourRequest.parameters.size() != uri.getQueryParams().size()) {
				var ourSize = ourRequest.parameters.size();
				var actualSize = uri.getQueryParams().size();
				result.addTriggerReason(TRIGGER.PARAMETER, false,
						"Actual number of parameters should be equal to the given number of parameters, as the full-match option is on",
						String.format("", actualSize, ourSize), actualSize + "",
						ourSize + "");
				return result;
			}

			// Only enabled parameters are checked. allMatch stops at the first failure, so
			// parameters after it get no reason recorded.
			boolean parametersMatches = ourRequest.parameters.stream()
					.filter(ourParameter -> ourParameter.enabled)
					.allMatch(ourParameter -> {
						// Parameter names are compared with equals, so names stay case-sensitive
						// even when ignoreCasing is on; the first actual parameter with that name
						// is used.
						Optional<NameValuePair> actualParameter = uri.getQueryParams()
								.stream()
								.filter(parameter -> parameter.getName().equals(ourParameter.key))
								.findFirst();
						TriggerReason parameterTrigger = new TriggerReason(TRIGGER.PARAMETER);
						parameterTrigger.setExpectation(String.format("%s: %s", ourParameter.key, ourParameter.value));
						parameterTrigger.setSubject("Parameter value should be equal");

						if (!actualParameter.isPresent()) {
							parameterTrigger.setMatches(false);
							parameterTrigger.setReason("The expected parameter was not present");
						} else {
							parameterTrigger.setActual(String.format("%s: %s", actualParameter.get().getName(),
									actualParameter.get().getValue()));
							boolean matches;
							final String reason;
							// Each * becomes (.*), and the rest of the value is read as a regular
							// expression that must cover the whole actual value: "ab*" matches
							// "ab" and "abc" but not "xab". This branch ignores ignoreCasing.
							if (ourParameter.value.contains("*")) {
								String requestPathRegex = ourParameter.value.replace("*", "(.*)");
								Pattern pattern = Pattern.compile(requestPathRegex);

								Matcher matcher = pattern.matcher(actualParameter.get().getValue());
								matches = matcher.matches();

								reason = (matches ? "The actual parameter value matches the given wildcard value"
										: "The actual parameter value does not match the given wildcard value")
										+ " for the parameter with the key " + ourParameter.key;
							} else {

								// Without a wildcard the values must be equal, optionally ignoring
								// case.
								matches = rules.isIgnoreCasing()
										? ourParameter.value.equalsIgnoreCase(actualParameter.get().getValue())
										: ourParameter.value.equals(actualParameter.get().getValue());
								String reasonFormat = "The actual parameter %s the given parameter for the parameter with the key "
										+ ourParameter.key;
								String comparison = matches ? "is equal to" : "is not equal to";
								reason = String.format(reasonFormat, comparison);

							}

							parameterTrigger.setReason(reason);
							parameterTrigger.setMatches(matches);
						}

						result.addTriggerReason(parameterTrigger);
						return parameterTrigger.isMatches();
					});

			if (!parametersMatches)
				return result;

			// Header matches
			if (rules.isHeadersFullMatch() && ourRequest.headers
					.size() != StreamSupport.stream(actualRequest.getHeaderNames().spliterator(), false).count()) {
				var ourSize = ourRequest.headers.size();
				var actualSize = StreamSupport.stream(actualRequest.getHeaderNames().spliterator(), false).count();
				result.addTriggerReason(TRIGGER.HEADER, false,
						"Actual number of headers should be equal to the given number of headers, as the full-match option is on",
						String.format("", actualSize, ourSize), actualSize + "",
						ourSize + "");
				return result;
			}

			boolean headersMatch = ourRequest.headers.stream()
					.filter(h -> h.enabled)
					.allMatch(ourHeader -> {
						// Header names are matched with equals on the names the request reports,
						// so "Accept" and "accept" are different keys here.
						Optional<String> actualHeader = StreamSupport
								.stream(actualRequest.getHeaderNames().spliterator(), false)
								.filter(headerName -> headerName.equals(ourHeader.key))
								.findFirst();
						TriggerReason headerTrigger = new TriggerReason(TRIGGER.HEADER);
						headerTrigger.setExpectation(String.format("%s: %s", ourHeader.key, ourHeader.value));
						headerTrigger.setSubject("Header value should be equal");

						if (!actualHeader.isPresent()) {
							headerTrigger.setMatches(false);
							headerTrigger.setReason("The expected header was not present");
						} else {
							// The value is read through getHeader with the exact name found above.
							String actualHeaderValue = actualRequest.getHeader(actualHeader.get());
							headerTrigger.setActual(String.format("%s: %s", actualHeader.get(), actualHeaderValue));
							boolean matches;
							final String reason;
							// Same wildcard rule as for parameters: * becomes (.*) and the pattern
							// must match the whole header value.
							if (ourHeader.value.contains("*")) {
								String requestPathRegex = ourHeader.value.replace("*", "(.*)");
								Pattern pattern = Pattern.compile(requestPathRegex);

								Matcher matcher = pattern.matcher(actualHeaderValue);
								matches = matcher.matches();

								reason = (matches ? "The actual header value matches the given wildcard value"
										: "The actual header value does not match the given wildcard value")
										+ " for the header with the key " + ourHeader.key;
							} else {

								// Exact header comparison, case-folded only when ignoreCasing is
								// set.
								matches = rules.isIgnoreCasing()
										? ourHeader.value.equalsIgnoreCase(actualHeaderValue)
										: ourHeader.value.equals(actualHeaderValue);
								String reasonFormat = "The actual header %s the given header for the header with the key "
										+ ourHeader.key;
								String comparison = matches ? "is equal to" : "is not equal to";
								reason = String.format(reasonFormat, comparison);

							}

							headerTrigger.setReason(reason);
							headerTrigger.setMatches(matches);
						}

						result.addTriggerReason(headerTrigger);
						return headerTrigger.isMatches();

					});

			if (!headersMatch)
				return result;

			// Build cookie structure
			List<Cookie> actualCookies = new ArrayList<>();
			// The header name is lowercase "cookie"; pairs are split on "; " and then on the first
			// "=", so "a=1; b=x=y" gives a → 1 and b → x=y.
			String cookieHeaderValue = actualRequest.getHeader("cookie");
			if (cookieHeaderValue != null) {
				Stream.of(cookieHeaderValue.split("; "))
						.forEach(c -> {
							String[] cookieKV = c.split("=", 2);
							Cookie actualCookie = new Cookie();
							actualCookie.name = cookieKV[0];
							actualCookie.value = cookieKV[1];
							actualCookie.enabled = true;
							actualCookies.add(actualCookie);
						});
			}

			// Cookies Matches
			if (rules.isCookiesFullMatch() && ourRequest.cookies.size() != actualCookies.size()) {
				var ourSize = ourRequest.cookies.size();
				var actualSize = actualCookies.size();

				result.addTriggerReason(TRIGGER.COOKIE, false,
						"Actual number of cookies should be equal to the given number of cookies, as the full-match option is on",
						String.format("", actualSize, ourSize), actualSize + "",
						ourSize + "");
				return result;
			}

			boolean cookiesMatch = ourRequest.cookies.stream()
					.filter(c -> c.enabled)
					.allMatch(ourCookie -> {
						// Looks up the actual cookie with the configured name; names are always
						// compared case-sensitively.
						Optional<Cookie> expectedCookie = actualCookies.stream()
								.filter(actualCookie -> actualCookie.name.equals(ourCookie.name))
								.findFirst();
						TriggerReason cookieTrigger = new TriggerReason(TRIGGER.COOKIE);
						cookieTrigger.setExpectation(String.format("%s: %s", ourCookie.name, ourCookie.value));
						cookieTrigger.setSubject("Cookie value should be equal");
						if (!expectedCookie.isPresent()) {
							cookieTrigger.setMatches(false);
							cookieTrigger.setReason("The expected cookie was not present");
						} else {
							Cookie actualCookie = expectedCookie.get();
							cookieTrigger.setActual(String.format("%s: %s", actualCookie.name, actualCookie.value));

							boolean matches;
							final String reason;
							// A wildcard cookie value must match the whole actual value, with *
							// read as (.*).
							if (ourCookie.value.contains("*")) {
								String requestPathRegex = ourCookie.value.replace("*", "(.*)");
								Pattern pattern = Pattern.compile(requestPathRegex);
								Matcher matcher = pattern.matcher(expectedCookie.get().value);
								matches = matcher.matches();
								reason = (matches ? "The actual cookie value matches the given wildcard value"
										: "The actual cookie value does not match the given wildcard value")
										+ " for the header with the key " + ourCookie.name;
							} else {
								matches = rules.isIgnoreCasing()
										? ourCookie.value.equalsIgnoreCase(expectedCookie.get().value)
										: ourCookie.value.equals(expectedCookie.get().value);
								String reasonFormat = "The actual cookie %s the given header for the header with the key "
										+ ourCookie.name;
								String comparison = matches ? "is equal to" : "is not equal to";
								reason = String.format(reasonFormat, comparison);
							}
							cookieTrigger.setReason(reason);
							cookieTrigger.setMatches(matches);
						}

						result.addTriggerReason(cookieTrigger);
						return cookieTrigger.isMatches();
					});

			if (!cookiesMatch)
				return result;

			// The body is read from the request's content stream, decoded with the request's
			// content encoding as the charset.
			String actualBody = getContentFromInputStream(actualRequest.getContent().get(),
					actualRequest.getContentEncoding());
			// A mock without body content is compared as the empty string.
			String ourBody = ourRequest.body.content == null ? "" : ourRequest.body.content;
			boolean bodyMatches = matchesBody(rules, actualBody, ourBody);
			String reason = bodyMatches ? "The actual body matches the expectation"
					: "The actual body does not match the expectation.";
			result.addTriggerReason(TRIGGER.BODY, bodyMatches, "The actual body matches the expected body", reason,
					actualBody, ourBody);

			// The body stage is the last one, so the result is returned whether or not the body
			// matched.
			if (bodyMatches)
				return result;

		} catch (URISyntaxException e) {
			// Reached only from URIBuilder; the reason is recorded as a failed PATH check and the
			// partial result is returned.
			result.addTriggerReason(TRIGGER.PATH, false, "The actual path is a valid URI",
					"The actual path is not a valid URI ", actualRequest.getUri(), ourRequest.path);

			// Continue
		}

		return result;
	}

	/**
	 * Bodies that contain * use the whitespace-insensitive ordered search in matches and ignore
	 * ignoreCasing; other bodies must match exactly, whitespace included, optionally ignoring
	 * case.
	 */
	private static boolean matchesBody(BrowserNetworkMockRules rules, String actualBody, String ourBody) {
		if (ourBody.contains("*")) {
			return matches(ourBody, actualBody);
		} else {
			return rules.isIgnoreCasing() ? ourBody.equalsIgnoreCase(actualBody) : ourBody.equals(actualBody);
		}
	}

	/**
	 * Strips whitespace from both strings, splits the pattern on *, and requires each piece to
	 * appear in order after the previous one; the ends are not anchored. For example, {"a":*}
	 * against x{"a":1}y finds {"a": at 1, moves to 6, and finds } at 7, which gives true.
	 */
	public static boolean matches(String pattern, String target) {
		// Remove whitespace to handle JSON formatting differences
		pattern = pattern.replaceAll("[ \\t\\r\\n\\f]", "");
		target = target.replaceAll("[ \\t\\r\\n\\f]", "");
		// split drops trailing empty pieces, so a trailing * adds nothing, while a leading * gives
		// an empty first piece that matches at position 0.
		String[] parts = pattern.split("\\*");
		int currentPos = 0;
		for (String part : parts) {
			currentPos = target.indexOf(part, currentPos);
			if (currentPos == -1) {
				return false;
			}
			currentPos += part.length();
		}

		return true;
	}

	/**
	 * The subject, actual and expectation are stored before lowercasing, so the reported values
	 * keep their original case.
	 */
	private static TriggerReason matchPath(String requestPath, String uriPath, boolean fullMatch,
			boolean ignoreCase) {
		TriggerReason trigger = new TriggerReason(TRIGGER.PATH);
		trigger.setSubject(
				"The path should " + (fullMatch ? "fully" : "") + " match "
						+ (ignoreCase ? "(case-insensitive)" : "(case-sensitive)"));
		trigger.setActual(uriPath);
		trigger.setExpectation(requestPath);

		boolean matches = false;
		if (ignoreCase) {
			requestPath = requestPath.toLowerCase();
			uriPath = uriPath.toLowerCase();
		}

		final String reason;
		// A wildcard path is always matched against the whole URI path, whatever fullMatch says;
		// other regex characters in the path keep their regex meaning.
		if (requestPath.contains("*")) {
			String requestPathRegex = requestPath.replace("*", "(.*)");

			Pattern pattern = Pattern.compile(requestPathRegex);
			Matcher matcher = pattern.matcher(uriPath);
			matches = matcher.matches();
			reason = matches ? "The actual path matches the given wildcard path"
					: "The actual path does not match the given wildcard path";
		} else {
			// Without a wildcard, fullMatch demands equality, and otherwise containment is enough:
			// "/api" is found in "/v1/api/users".
			matches = fullMatch ? requestPath.equals(uriPath) : uriPath.contains(requestPath);
			String reasonFormat = "The actual path is %s the given path";
			String comparison = matches ? (fullMatch ? "is equal to" : "is containing")
					: (fullMatch ? "is not equal to" : "is not containing");
			reason = String.format(reasonFormat, comparison);
		}

		trigger.setReason(reason);
		trigger.setMatches(matches);

		return trigger;
	}

	/**
	 * Converts a Selenium HttpRequest into the model type. Only the host goes into baseUrl, so the
	 * port is not kept, and basePath is always empty.
	 */
	public static SendableRequest toRequest(HttpRequest request) {
		SendableRequest sentRequest = new SendableRequest();

		var uri = URI.create(request.getUri());
		sentRequest.scheme = uri.getScheme();
		sentRequest.baseUrl = uri.getHost();
		sentRequest.basePath = "";
		sentRequest.path = uri.getPath();
		// The method name must equal a constant of the rest-assured Method enum, or valueOf
		// throws.
		sentRequest.method = Method.valueOf(request.getMethod().toString());
		sentRequest.headers = new ArrayList<>();
		request.getHeaderNames().forEach(headerName -> {
			Header myHeader = new Header();
			myHeader.key = headerName;
			myHeader.value = request.getHeader(headerName);
			myHeader.enabled = true;
			sentRequest.headers.add(myHeader);
		});

		sentRequest.cookies = new ArrayList<>();
		// Cookies are parsed from the lowercase cookie header in the same way as in
		// matchesRequest.
		String cookies = request.getHeader("cookie");
		if (cookies != null) {
			Stream.of(cookies.split("; "))
					.forEach(c -> {
						String[] cookieKV = c.split("=", 2);
						Cookie myCookie = new Cookie();
						myCookie.name = cookieKV[0];
						myCookie.value = cookieKV[1];
						myCookie.enabled = true;
						sentRequest.cookies.add(myCookie);
					});
		}

		sentRequest.parameters = new ArrayList<>();
		// URI.getQuery returns the decoded query. A pair without "=" becomes a key with an empty
		// value, so "a=1&flag" gives a → 1 and flag → "".
		if (uri.getQuery() != null)
			for (String pair : uri.getQuery().split("&")) {
				String key = pair;
				String value = "";
				String[] splitted = pair.split("=", 2);
				if (splitted.length == 2) {
					key = splitted[0];
					value = splitted[1];
				}
				Parameter ourParameter = new Parameter();
				ourParameter.enabled = true;
				ourParameter.key = key;
				ourParameter.value = value;
				sentRequest.parameters.add(ourParameter);
			}

		sentRequest.protocol = Protocol.HTTP;
		sentRequest.authorization = new NoAuthentication();
		sentRequest.body = new Body();
		// Every method except GET has its content stream read as the body, with the content type
		// defaulting to "".
		if (!Method.GET.equals(sentRequest.method)) {
			String contentType = request.getHeader("content-type");
			sentRequest.body.contentType = contentType == null ? "" : contentType;
			sentRequest.body.content = getContentFromInputStream(request.getContent().get(),
					request.getContentEncoding());
		}

		return sentRequest;
	}

	/**
	 * Converts a real Selenium response into an ApiResponse; timeMs is left unset here.
	 */
	public static ApiResponse toResponse(HttpResponse response) {
		ApiResponse receivedResponse = new ApiResponse();

		receivedResponse.headers = new ArrayList<>();
		response.getHeaderNames().forEach(headerName -> {
			Header myHeader = new Header();
			myHeader.key = headerName;
			myHeader.value = response.getHeader(headerName);
			myHeader.enabled = true;
			receivedResponse.headers.add(myHeader);
		});

		receivedResponse.cookies = new ArrayList<>();
		// Cookies are taken from the response's "cookie" header, split the same way as for
		// requests.
		String cookies = response.getHeader("cookie");
		if (cookies != null) {
			Stream.of(cookies.split("; "))
					.forEach(c -> {
						String[] cookieKV = c.split("=", 2);
						Cookie myCookie = new Cookie();
						myCookie.name = cookieKV[0];
						myCookie.value = cookieKV[1];
						myCookie.enabled = true;
						receivedResponse.cookies.add(myCookie);
					});
		}

		receivedResponse.statusCode = response.getStatus();
		receivedResponse.body = new Body();
		String contentType = response.getHeader("content-type");
		receivedResponse.body.contentType = contentType == null ? "" : contentType;
		// The whole content stream is read into a string using the response's content encoding.
		receivedResponse.body.content = getContentFromInputStream(response.getContent().get(),
				response.getContentEncoding());

		return receivedResponse;
	}

	/**
	 * Builds the Selenium response returned by the debug filter from the stored mock response.
	 */
	public static HttpResponse toResponse(ApiResponse ourResponse, TestContext ctx) {
		try {
			// Retrieve data from action buffers
			String raw = ActionRoutes.translateBuffers(ObjectMapper.getMapper().writeValueAsString(ourResponse), ctx);

			// Rebinding the parameter makes every later read use the translated copy.
			ourResponse = ObjectMapper.getMapper().readValue(raw, ApiResponse.class);
		} catch (JsonProcessingException e) {
			log.error("Error during translating the buffers in the mocked response", e);
		}

		List<Header> headers = ourResponse.headers;
		Body body = ourResponse.body;
		List<Cookie> cookies = ourResponse.cookies;

		// Wait time
		try {
			// Blocks the interceptor thread for the recorded time to replay its latency; an
			// interrupt ends the wait early and the response is still built.
			TimeUnit.MILLISECONDS.sleep(ourResponse.timeMs);
		} catch (InterruptedException e) {
			// Do Nothing
		}

		HttpResponse mockedResponse = new HttpResponse();
		mockedResponse.setStatus(ourResponse.statusCode);
		// Headers are added in stored order, and each cookie becomes its own Set-Cookie header of
		// the form name=value.
		headers.forEach(header -> mockedResponse.addHeader(header.key, header.value));
		List<String> cookieValues = cookies.stream()
				.map(c -> String.format("%s=%s", c.name, c.value))
				.collect(Collectors.toList());
		cookieValues.forEach(cookie -> mockedResponse.addHeader("Set-Cookie", cookie));

		// The body is always sent as UTF-8 text.
		mockedResponse.setContent(Contents.utf8String(body.content));

		return mockedResponse;
	}

	private final Map<String, RequestWillBeSent> requestMap = new ConcurrentHashMap<>();
	private final Map<String, ResponseReceived> responseMap = new ConcurrentHashMap<>();

	private void onRequest(RequestWillBeSent event) {
		this.requestMap.put(event.getRequestId().toString(), event);
	}

	private void onResponse(ResponseReceived responseEvent) {
		this.responseMap.put(responseEvent.getRequestId().toString(), responseEvent);
	}

	private void loadingFinished(LoadingFinished loadingFinished) {
		RequestId requestId = loadingFinished.getRequestId();
		RequestWillBeSent requestEvent = requestMap.get(requestId.toString());

		ResponseReceived responseEvent = responseMap.get(requestId.toString());

		BrowserNetwork network = new BrowserNetwork(
				toRequest(requestEvent.getRequest()),
				toResponse(responseEvent.getResponse(), requestId));

		double start = requestEvent.getTimestamp().toJson().doubleValue();
		double end = responseEvent.getTimestamp().toJson().doubleValue();

		double deltaSeconds = end - start; // seconds
		double deltaMs = deltaSeconds * 1000; // milliseconds

		long ms = (long) deltaMs;
		network.getResponse().timeMs = ms;

		vertx.runOnContext(v -> {
			if (!this.socket.isClosed()) {
				// we can't catch data urls
				if (!network.getRequest().scheme.equals("data"))
					this.socket.writeTextMessage(Json.encode(network));
				this.requestMap.remove(requestId.toString());
			}
		});
	}

	/**
	 * Collects the CDP events for one request id; the fields are volatile because different
	 * listener callbacks write and read them.
	 */
	static class NetworkState {
		volatile RequestWillBeSent req;
		volatile ResponseReceived resp;
		volatile LoadingFinished fin;
		volatile LoadingFailed fail;
		volatile double startTs, endTs;

		/**
		 * A request counts as complete once its request, response and finished events have all
		 * been seen.
		 */
		boolean isCompleteOk() {
			return req != null && resp != null && fin != null;
		}

		boolean isDone() {
			return isCompleteOk() || fail != null;
		}
	}

	/**
	 * Keyed by CDP request id string; entries live from the first event until tryFinalize's posted
	 * task or a loading failure removes them.
	 */
	private final ConcurrentHashMap<String, NetworkState> states = new ConcurrentHashMap<>();

	/**
	 * computeIfAbsent is atomic, so two events for the same new id cannot create two separate
	 * states.
	 */
	private NetworkState newNetworkState(String id) {
		return states.computeIfAbsent(id, k -> new NetworkState());
	}

	/**
	 * Does nothing until the state is complete, so it is harmless to call from every listener.
	 */
	private void tryFinalize(String id) {
		NetworkState s = states.get(id);
		if (s == null || !s.isCompleteOk())
			return;

		Response response = s.resp.getResponse();
		RequestWillBeSent request = s.req;
		RequestId requestId = s.fin.getRequestId();
		BrowserNetwork network = new BrowserNetwork(
				toRequest(request.getRequest()),
				toResponse(response, requestId));

		// CDP timestamps are in seconds: a start of 100.250 and an end of 100.4125 give 0.1625 s,
		// or 162.5 ms, which the cast truncates to 162. This overwrites any timeMs set by
		// toResponse.
		double start = request.getTimestamp().toJson().doubleValue();
		double end = s.fin.getTimestamp().toJson().doubleValue();

		double deltaSeconds = end - start; // seconds
		double deltaMs = deltaSeconds * 1000; // milliseconds

		long ms = (long) deltaMs;
		network.getResponse().timeMs = ms;

		// The write runs on the Vert.x context, off the DevTools callback. data: URLs are not
		// sent, and the state is removed only inside the open-socket branch.
		vertx.runOnContext(v -> {
			if (!this.socket.isClosed()) {
				// we can't catch data urls
				if (!network.getRequest().scheme.equals("data"))
					this.socket.writeTextMessage(Json.encode(network));
				states.remove(id);
			}
		});
	}

	/**
	 * Converts a CDP request; CDP headers arrive as a map of name to value object, and the cookie
	 * list is built only when that map exists.
	 */
	private SendableRequest toRequest(Request request) {
		SendableRequest sentRequest = new SendableRequest();

		var uri = URI.create(request.getUrl());
		sentRequest.scheme = uri.getScheme();
		sentRequest.baseUrl = uri.getHost();
		sentRequest.basePath = "";
		sentRequest.path = uri.getPath();
		sentRequest.method = Method.valueOf(request.getMethod().toString());
		sentRequest.headers = new ArrayList<>();
		var headers = request.getHeaders();

		if (headers != null) {
			headers.forEach((headerName, headerValue) -> {
				Header myHeader = new Header();
				myHeader.key = headerName;
				myHeader.value = headerValue.toString();
				myHeader.enabled = true;
				sentRequest.headers.add(myHeader);
			});

			sentRequest.cookies = new ArrayList<>();
			// Only the lowercase "cookie" key is looked up; a missing key yields "" and no
			// cookies.
			String cookies = headers.getOrDefault("cookie", "").toString();
			if (cookies.length() > 0) {
				Stream.of(cookies.split("; "))
						.forEach(c -> {
							String[] cookieKV = c.split("=", 2);
							Cookie myCookie = new Cookie();
							myCookie.name = cookieKV[0];
							myCookie.value = cookieKV[1];
							myCookie.enabled = true;
							sentRequest.cookies.add(myCookie);
						});
			}

		}

		sentRequest.parameters = new ArrayList<>();
		if (uri.getQuery() != null)
			for (String pair : uri.getQuery().split("&")) {
				String key = pair;
				String value = "";
				String[] splitted = pair.split("=", 2);
				if (splitted.length == 2) {
					key = splitted[0];
					value = splitted[1];
				}
				Parameter ourParameter = new Parameter();
				ourParameter.enabled = true;
				ourParameter.key = key;
				ourParameter.value = value;
				sentRequest.parameters.add(ourParameter);
			}

		sentRequest.protocol = Protocol.HTTP;
		sentRequest.authorization = new NoAuthentication();
		sentRequest.body = new Body();
		if (!Method.GET.equals(sentRequest.method)) {
			String defaultContentType = "application/json";
			// The content type is taken from "Content-Type", then "content-type", and defaults to
			// application/json when neither key is present or there are no headers.
			var contentType = headers != null
					? headers
							.getOrDefault("Content-Type", headers.getOrDefault("content-type", defaultContentType))
							.toString()
					: defaultContentType;
			sentRequest.body.contentType = contentType;
			// The body may be null when the request carries no post-data entries.
			sentRequest.body.content = extractRequestBody(request);
		}

		return sentRequest;
	}

	/**
	 * Joins the post-data entries into one string: null means no entries at all, while "" means
	 * entries existed but none carried bytes.
	 */
	private String extractRequestBody(Request req) {
		Optional<List<PostDataEntry>> entriesOpt = req.getPostDataEntries();

		if (entriesOpt.isEmpty()) {
			return null;
		}

		List<PostDataEntry> entries = entriesOpt.get();
		if (entries.isEmpty()) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		for (PostDataEntry entry : entries) {
			Optional<String> bytesOpt = entry.getBytes();

			if (bytesOpt.isEmpty()) {
				continue;
			}

			// bytes are Base64 encoded
			byte[] decoded = Base64.getDecoder().decode(bytesOpt.get());
			sb.append(new String(decoded, StandardCharsets.UTF_8));
		}

		return sb.length() == 0 ? "" : sb.toString();
	}

	/**
	 * Converts a CDP response and fetches its body through an extra DevTools call; sessionId holds
	 * the CDP request id.
	 */
	private ApiResponse toResponse(Response response, RequestId requestId) {

		ApiResponse receivedResponse = new ApiResponse();
		receivedResponse.sessionId = requestId.toString();
		receivedResponse.statusCode = response.getStatus();
		receivedResponse.statusLine = response.getStatusText();
		// timeMs is filled from the timing's requestTime only when a response time is reported;
		// tryFinalize overwrites it afterwards.
		if (response.getResponseTime().isPresent()) {
			receivedResponse.timeMs = response.getTiming().isPresent()
					? response.getTiming().get().getRequestTime().longValue()
					: 0;
		}
		var headers = response.getHeaders();
		receivedResponse.headers = new ArrayList<>();
		receivedResponse.cookies = new ArrayList<>();
		if (headers != null) {
			headers.forEach((headerName, headerValue) -> {
				Header myHeader = new Header();
				myHeader.key = headerName;
				myHeader.value = headerValue.toString();
				myHeader.enabled = true;
				receivedResponse.headers.add(myHeader);
			});

			String cookies = headers.getOrDefault("cookie", "").toString();
			if (cookies.length() > 0) {

				Stream.of(cookies.split("; "))
						.forEach(c -> {
							String[] cookieKV = c.split("=", 2);
							Cookie myCookie = new Cookie();
							myCookie.name = cookieKV[0];
							myCookie.value = cookieKV[1];
							myCookie.enabled = true;
							receivedResponse.cookies.add(myCookie);
						});
			}
		}

		// Only the lowercase content-type key is read; a missing key or header map gives "".
		final var contentType = headers != null ? headers.getOrDefault("content-type", "").toString() : "";
		receivedResponse.body = new Body();
		receivedResponse.body.bodyType = "raw";
		receivedResponse.body.contentType = contentType == null ? "" : contentType;

		try {
			// Requires devTools from enableCDPRecorder. Any failure, such as a body the browser no
			// longer holds, is logged at debug level and leaves the content empty.
			Network.GetResponseBodyResponse bodyResult = devTools
					.send(Network.getResponseBody(requestId));
			receivedResponse.body.content = bodyResult.getBody();
		} catch (Exception e) {
			log.debug("Unable to retrieve body for request " + requestId + ": " + e.getMessage());
			receivedResponse.body.content = "";
		}

		return receivedResponse;
	}

}
