/*
 * Builds outgoing HTTP calls from a SendableRequest in two ways. fromHTTPRequest turns it into a
 * RestAssured RequestSpecification for the caller to send. callSoapWebService sends it itself
 * through an Apache HttpClient and copies the reply into an ApiResponse. Both read the certificate
 * settings from the TestContext preferences and get their SSL context from getEffectiveSslContext.
 * That method builds a fresh trust-all context when SSL checking is disabled and otherwise returns
 * the context cached on the TestContext.
 */
package nl.sellavik.apiModelling;

import io.restassured.RestAssured;
import io.restassured.config.RestAssuredConfig;
import io.restassured.config.SSLConfig;
import io.restassured.http.Method;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Stream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.authentication.BasicAuthentication;
import josf.model.apiModelling.components.authentication.NTLMAuthentication;
import josf.model.apiModelling.components.authentication.OAuth2;
import josf.test.ApplicationUnderTestException;
import josf.test.CertificateSettings;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.receivePorts.ActionRoutes;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import webApp.Starter;

/**
 * Holds only static members and keeps one shared logger; the private constructor stops instances
 * from being created.
 */
public class RequestToSpecification {

	static Logger log = Logger.getLogger(RequestToSpecification.class.getName());

	private static final String protocolDevider = "://";

	private RequestToSpecification() {

	}

	/**
	 * Maps each enabled header, query parameter and cookie, then authorization and body, onto a
	 * new spec. SSL setup failures are logged and the spec keeps its default config. The only
	 * thrown exception comes from the "file" body type when the path is missing or is not a
	 * regular file.
	 */
	public static RequestSpecification fromHTTPRequest(SendableRequest request, TestContext ctx) throws FileNotFoundException {
		RequestSpecification spec = RestAssured.given();

		// Always attempt to apply SSL settings (either disabled-checking or custom store)
		try {
			// Any exception here, including a null in this settings chain, is caught below and
			// logged, so request mapping still goes on.
			CertificateSettings certificateSettings = ctx.getPreferences().securitySettings.certificateSettings;
			SSLContext sslContext = getEffectiveSslContext(ctx);
			// Null when checking is enabled and the TestContext has no cached context; RestAssured
			// then keeps its default SSL handling.
			if (sslContext != null) {
				// Choose hostname verification based on the setting
				X509HostnameVerifier hostnameVerifier = certificateSettings.sslCheckingDisabled
					? SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER
					: SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				// Starts from a new RestAssuredConfig, so the only setting supplied here is the
				// socket factory.
				spec.config(RestAssuredConfig.config().sslConfig(
						SSLConfig.sslConfig().sslSocketFactory(new SSLSocketFactory(sslContext, hostnameVerifier))
					));
			}
		} catch (Exception e) {
			log.error("Unable to setup SSL context for REST call", e);
		}

		spec.baseUri(request.scheme + protocolDevider + request.baseUrl);
		spec.basePath(request.basePath);

		// Map headers
		if (request.headers != null) {
			request.headers.forEach(header -> {
				if (header.enabled)
					spec.header(new io.restassured.http.Header(header.key, header.value));
			});
		}

		// Map parameters (query)
		if (request.parameters != null) {
			request.parameters.forEach(parameter -> {
				if (parameter.enabled)
					spec.queryParam(parameter.key, parameter.value);
			});
		}

		// Cookies
		if (request.cookies != null) {
			request.cookies.forEach(cookie -> {
				if (cookie.enabled) {
					// Optional cookie attributes are copied only when non-empty, or when greater
					// than zero for maxAge and version. Otherwise the builder defaults stay.
					io.restassured.http.Cookie.Builder cookieBuilder = new io.restassured.http.Cookie.Builder(cookie.name, cookie.value);

					// Let's add all the other fields
					if (cookie.comment != null && !cookie.comment.equals("")) {
						cookieBuilder.setComment(cookie.comment);
					}
					if (cookie.domain != null && !cookie.domain.equals("")) {
						cookieBuilder.setDomain(cookie.domain);
					}
					if (cookie.path != null && !cookie.path.equals("")) {
						cookieBuilder.setPath(cookie.path);
					}
					if (cookie.maxAge > 0) {
						cookieBuilder.setMaxAge(cookie.maxAge);
					}
					if (cookie.expiryDate != null && !cookie.expiryDate.equals("")) {
						try {
							// The date pattern comes from the FormatDateTime config key. If the
							// expiry cannot be parsed, the error is printed and the cookie is
							// still sent without an expiry.
							String dateFormat = Starter.config.getString("FormatDateTime", "yyyy-MM-dd'T'HH:mm:ss.SSS");
							Date expiryDate = new SimpleDateFormat(dateFormat).parse(cookie.expiryDate);
							cookieBuilder.setExpiryDate(expiryDate);
						} catch (ParseException ignore) {
							System.out.println(ignore);
						}
					}
					if (cookie.version > 0) {
						cookieBuilder.setVersion(cookie.version);
					}

					spec.cookie(cookieBuilder.build());
				}
			});
		}

		// Authentication / Authorization
		if (request.authorization != null) {
			// Basic
			if (request.authorization instanceof BasicAuthentication) {
				BasicAuthentication auth = (BasicAuthentication) request.authorization;
				// Preemptive mode sends the credentials with the first request instead of waiting
				// for a challenge from the server.
				if (((BasicAuthentication) request.authorization).isPreemptive) {
					spec.auth().preemptive().basic(auth.username, auth.password);
				} else {
					spec.auth().basic(auth.username, auth.password);
				}
				// OAuth2
			} else if (request.authorization instanceof OAuth2) {
				OAuth2 auth = (OAuth2) request.authorization;
				// An OAuth2 object without a token adds no authentication at all.
				if (auth.token != null) {
					spec.auth().oauth2(auth.token);
				}
				// NTLM
			} else if (request.authorization instanceof NTLMAuthentication) {
				NTLMAuthentication auth = (NTLMAuthentication) request.authorization;
				// Null workstation and domain are replaced with empty strings on the request's own
				// auth object, so the caller sees the change afterwards.
				if (auth.workstation == null)
					auth.workstation = "";
				if (auth.domain == null)
					auth.domain = "";
				spec.auth().ntlm(auth.username, auth.password, auth.workstation, auth.domain);
			}
		}

		// Body
		if (request.body.content != null) {
			if (request.body.bodyType != null) {
				switch (request.body.bodyType) {
				// Form
				case "form-data":
					spec.contentType(request.body.contentType);
					// Splits on "&" and then on the first "=". For example "a=1&b=x=y&c" gives
					// a=1, b="x=y" and c="".
					Stream.of(request.body.content.split("&")).forEach(parameter -> {
						String[] formData = parameter.split("=", 2);
						if (formData.length == 2) {
							spec.formParam(formData[0], formData[1]);
						} else if (formData.length == 1) {
							spec.formParam(formData[0], "");
						}
					});
					break;
				// File
				case "file":
					// A relative path is resolved against the working directory; the file goes out
					// as a multipart part named "file".
					File toUpload = Paths.get(request.body.content).toAbsolutePath().toFile();
					if (toUpload.exists()) {
						if (toUpload.isFile()) {
							spec.multiPart("file", toUpload, request.body.contentType);
							spec.contentType(request.body.contentType);
						} else {
							throw new FileNotFoundException(String.format("Attachment is not a file: `%s`", toUpload.getAbsolutePath()));
						}
					} else {
						throw new FileNotFoundException(String.format("Attachment file not found: `%s`", toUpload.getAbsolutePath()));
					}
					break;
				// Raw
				case "raw":
				// "raw" and any unknown bodyType are sent as a plain string body.
				default:
					spec.contentType(request.body.contentType);
					spec.body(request.body.content);
				}
			} else {
				spec.contentType(request.body.contentType);
				spec.body(request.body.content);
			}
		} else {
			// With no body, the content type comes from the first enabled header whose key is
			// "content-type" in any case. Otherwise noContentType stops RestAssured from adding
			// one.
			Optional<Header> contentType = Optional.empty();
			if (request.headers != null) {
				contentType = request.headers.stream().filter(header -> header.enabled)
						.filter(header -> "content-type".equals(header.key.toLowerCase())).findFirst();
			}
			if (contentType.isPresent()) {
				spec.contentType(contentType.get().value);
			} else {
				spec.noContentType();
			}
		}
		return spec;
	}

	/**
	 * Sends the request synchronously; only GET and POST are supported, and any other method
	 * throws ApplicationUnderTestException.
	 */
	public static ApiResponse callSoapWebService(SendableRequest ourRequest, TestContext context, Proxy proxy)
			throws URISyntaxException, ApplicationUnderTestException, ClientProtocolException, IOException {

	    CertificateSettings certificateSettings = context.getPreferences().securitySettings.certificateSettings;

		ApiResponse ourResponse = new ApiResponse();
		// The lists and body start empty, so a reply without an entity or headers still gives
		// non-null fields. Cookies are never filled here.
		ourResponse.cookies = new ArrayList<>();
		ourResponse.body = new Body();
		ourResponse.headers = new ArrayList<>();

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		// With checking disabled, host names are not verified; the trust-all context from
		// getEffectiveSslContext accepts the certificates.
		if (certificateSettings.sslCheckingDisabled)
			httpClientBuilder.setSSLHostnameVerifier(new NoopHostnameVerifier());

		// Try to attach SSL context (works for both accept-all and custom store mode)
		try {
			log.info("Adding SSL context");
			SSLContext sslContext = getEffectiveSslContext(context);
			if (sslContext != null) {
				httpClientBuilder.setSSLContext(sslContext);
			} else {
				log.warn("No SSL context available for SOAP call");
			}
		} catch (Exception unknown) {
			log.error("Unable to setup SSL context", unknown);
		}

		CloseableHttpClient httpclient = httpClientBuilder.build();
		HttpRequestBase request = null;

		// The full URL includes request.path, unlike fromHTTPRequest.
		URI endpoint = new URI(getEndpoint(ourRequest));
		if (ourRequest.method.equals(Method.POST)) {
			request = new HttpPost(endpoint);
			// ContentType.parse takes the request's contentType string, so a POST needs body
			// content and a content type.
			StringEntity strEntity = new StringEntity(ourRequest.body.content,
					ContentType.parse(ourRequest.body.contentType));
			((HttpPost) request).setEntity(strEntity);
		} else if (ourRequest.method.equals(Method.GET)) {
			request = new HttpGet(endpoint);
		} else {
			throw new ApplicationUnderTestException("Unable to send a non-GET/non-POST SOAP message");
		}

		// Add SOAPAction Header
		if (ourRequest.action != null) {
			// setHeader is called before the enabled headers are added with addHeader. A
			// SOAPAction entry in the header list therefore becomes a second value.
			request.setHeader("SOAPAction", ourRequest.action);
		}

		// Add Request Headers
		if (ourRequest.headers != null) {
			for (Header ourHeader : ourRequest.headers) {
				if (ourHeader.enabled)
					request.addHeader(ourHeader.key, ourHeader.value);
			}
		}

		// Basic auth is supported too
		if (ourRequest.authorization != null && ourRequest.authorization instanceof BasicAuthentication) {
			BasicAuthentication auth = (BasicAuthentication) ourRequest.authorization;
			// For example, user "u" and password "p" give "u:p", which encodes to "Basic dTpw".
			// getBytes uses the platform charset, and other auth types are ignored here.
			String encodedUserPass = Base64.getEncoder()
					.encodeToString((auth.username + ":" + auth.password).getBytes());
			request.addHeader("Authorization", "Basic " + encodedUserPass);
		}

		// The time is measured from just before execute until the response returns, before the
		// body is read.
		Instant start = Instant.now();

		// Execute request
		try (CloseableHttpResponse response = httpclient.execute(request)) {
			Instant finish = Instant.now();
			ourResponse.timeMs = Duration.between(start, finish).toMillis();
			HttpEntity respEntity = response.getEntity();
			if (respEntity != null) {
				// The whole entity is read into a string. When the reply has no content type, the
				// request's content type is used.
				String responseBody = EntityUtils.toString(respEntity);
				
				ourResponse.body = new Body();
				ourResponse.body.content = responseBody;
				if (respEntity.getContentType() != null) {
					ourResponse.body.contentType = respEntity.getContentType().getValue();
				} else {
					ourResponse.body.contentType = ourRequest.body.contentType;
				}
				ourResponse.body.bodyType = "raw";
			}
			ourResponse.headers = new ArrayList<>();
			if (response.getAllHeaders() != null) {
				for (org.apache.http.Header responseHeader : response.getAllHeaders()) {
					Header h = new Header();
					h.key = responseHeader.getName();
					h.value = responseHeader.getValue();
					ourResponse.headers.add(h);
				}
			}
			// statusLine gets only the reason phrase; the numeric code goes into statusCode.
			ourResponse.statusLine = response.getStatusLine().getReasonPhrase();
			ourResponse.statusCode = response.getStatusLine().getStatusCode();
		}

		return ourResponse;
	}

	/** Build or return an SSL context based on settings. */
	static SSLContext getEffectiveSslContext(TestContext context) throws Exception {
		// The cached context is read up front but only returned when checking is enabled.
		CertificateSettings settings = context.getPreferences().securitySettings.certificateSettings;
		SSLContext cachedContext = context.getSslContext();

		// A new trust-all context is built on every call and is not stored on the TestContext.
		if (settings.sslCheckingDisabled) {
			// Trust-all but include client keys if storePath provided
			TrustManager[] trustAllManagers = new TrustManager[] {
				new X509TrustManager() {
					@Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
					@Override public void checkClientTrusted(X509Certificate[] certs, String authType) {}
					@Override public void checkServerTrusted(X509Certificate[] certs, String authType) {}
				}
			};

			KeyManager[] keyManagers = null;
			// Client keys are optional. The store path and password are first passed through
			// ActionRoutes.translateBuffers. If no file exists at that path, the context is built
			// without key managers.
			if (settings.storePath != null && !settings.storePath.isEmpty()) {
				String storePath = ActionRoutes.translateBuffers(settings.storePath, context);
				String storePassword = ActionRoutes.translateBuffers(settings.storePassword, context);
				File keyFile = Paths.get(storePath).toFile();
				if (keyFile.exists()) {
					// The File overload of KeyStore.getInstance detects the store type from the
					// file contents.
					KeyStore keystore = KeyStore.getInstance(keyFile, storePassword.toCharArray());
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(
						KeyManagerFactory.getDefaultAlgorithm()
					);
					kmf.init(keystore, storePassword.toCharArray());
					keyManagers = kmf.getKeyManagers();
				}
			}
			SSLContext trustAllContext = SSLContext.getInstance("TLS");
			trustAllContext.init(keyManagers, trustAllManagers, new SecureRandom());
			return trustAllContext;
		}

		// May return null, which both callers treat as "leave SSL defaults".
		return cachedContext;
	}

	private static String getEndpoint(SendableRequest request) {
		String endpoint = String.format("%s://%s%s%s", request.scheme, request.baseUrl, request.basePath, request.path);
		return endpoint;
	}
}
