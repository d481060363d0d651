package com.solnebex.client.reporter;

import com.solnebex.client.reporter.exceptions.NotFoundException;
import com.solnebex.client.reporter.exceptions.ServerException;
import com.solnebex.client.reporter.exceptions.UnprocessableEntityException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.json.JSONObject;

public class Connector {

    /**
     * The token is sent inside every request body, never as a header.
     */
    private final String token;

    private final String domain;

    private final String source;

    private CloseableHttpClient httpClient;


    /**
     * Constructs a new instance of the class with the provided domain, token, and source.
     *
     * @param  domain the domain for the connector
     * @param  token  the authentication token
     * @param  source the source identifier for the connector
     */
    public Connector(String domain, String token, String source) {
        this.token = token;
        this.domain = domain;
        this.source = source;
    }

    /**
     * This runs before the first request and builds the client later requests reuse. All three timeouts are five
     * seconds, and cookies are ignored.
     */
    private void initializeHttpClient() {
        RequestConfig requestConfig = RequestConfig.custom()
                .setResponseTimeout(5000, TimeUnit.MILLISECONDS)
                .setConnectTimeout(5000, TimeUnit.MILLISECONDS)
                .setConnectionRequestTimeout(5000, TimeUnit.MILLISECONDS)
                .setCookieSpec("ignore")
                .build();

        // A null KeyStore makes SSLContextBuilder fall back to the JVM's default trust store.
        // DefaultHostnameVerifier checks the certificate against the host name.
        try {
            // Set up the HTTP client builder with a custom user agent and configured timeouts
            httpClient = HttpClients
                    .custom()
                    .setDefaultRequestConfig(requestConfig)
                    .setUserAgent("TestMonitorJavaReporter/" + Client.VERSION + " ( Java " + System.getProperty("java.version", "Unknown") + "; +https://www.solnebex.com/)")
                    .setConnectionManager(
                            PoolingHttpClientConnectionManagerBuilder.create()
                                    .setSSLSocketFactory(
                                            SSLConnectionSocketFactoryBuilder.create()
                                                    .setSslContext(
                                                            SSLContextBuilder.create()
                                                                    .loadTrustMaterial(
                                                                            (KeyStore) null, null
                                                                    )
                                                                    .build()
                                                    )
                                                    .setHostnameVerifier(
                                                            new DefaultHostnameVerifier()
                                                    )
                                                    .build()
                                    )
                                    .build()
                    )
                    .build();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            System.out.println("Error initializing HTTP client: " + e.getMessage());
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Generates the base URL for the API.
     *
     * @return the base URL for the API
     */
    public String baseUrl() {
        return "https://" + domain + "/api/v1/reporters/" + source;
    }

    /**
     * Generates a base URL by appending the given URI to the base URL.
     *
     * @param  uri  the URI to be appended to the base URL
     * @return      the generated base URL
     */
    public String baseUrl(String uri) {
        // A slash is always inserted, so "submit" becomes .../reporters/s/submit. A uri that
        // starts with "/" produces a double slash.
        return baseUrl() + "/" + uri;
    }

    /**
     * Sends an HTTP GET request to the specified URI and returns the response as a JSONObject.
     *
     * @param  uri the URI for the HTTP GET request
     * @return     the response as a JSONObject
     * @throws     IOException if an I/O error occurs
     */
    public JSONObject get(String uri) throws IOException {
        HttpGet httpget = new HttpGet(baseUrl(uri));

        // A fresh mutable list is passed because the list overload appends the token. As a result,
        // even this GET carries a form body.
        return request(httpget, new ArrayList<>());
    }

    /**
     * Sends an HTTP GET request to the specified URI with the given parameters and returns the response as a JSONObject.
     *
     * @param  uri    the URI for the HTTP GET request
     * @param  params the parameters to be included in the request
     * @return        the response as a JSONObject
     * @throws        IOException if an I/O error occurs
     */
    public JSONObject get(String uri, List<NameValuePair> params) throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(baseUrl(uri));
        // Parameters go into the query string. Constructing the URIBuilder throws
        // URISyntaxException if the domain or uri makes an invalid URI.
        uriBuilder.addParameters(params);
        HttpGet httpget = new HttpGet(uriBuilder.toString());

        return request(httpget, new ArrayList<>());
    }

    /**
     * Sends an HTTP POST request to the specified URI with the given parameters and returns the response as a JSONObject.
     *
     * @param  uri    the URI for the HTTP POST request
     * @param  params the parameters to be included in the request
     * @return        the response as a JSONObject
     * @throws        IOException if an I/O error occurs
     */
    public JSONObject post(String uri, List<NameValuePair> params) throws IOException {
        HttpPost httppost = new HttpPost(baseUrl(uri));

        // The caller's list is changed because the token is appended to it. Reusing the same list
        // for a second post adds a second token pair.
        return request(httppost, params);
    }

    /**
     * Sends an HTTP request to the specified URI with the given parameters and returns the response as a JSONObject.
     *
     * @param  httpUriRequestBase the HTTP request to be sent
     * @param  builder            the entity builder for the request
     * @return                    the response as a JSONObject
     * @throws                    IOException if an I/O error occurs
     */
    public JSONObject request(HttpUriRequestBase httpUriRequestBase, MultipartEntityBuilder builder) throws IOException {
        // The token becomes one more multipart text field, and the caller's builder is changed.
        builder.addTextBody("token", token);

        httpUriRequestBase.setEntity(builder.build());

        return request(httpUriRequestBase);
    }

    public JSONObject request(HttpUriRequestBase httpUriRequestBase, JSONObject params, ContentType contentType) throws IOException {
        // This overwrites any "token" key the caller set, and the caller's JSONObject keeps it
        // afterwards.
        params.put("token", token);

        httpUriRequestBase.setEntity(new StringEntity(params.toString(), contentType));

        return request(httpUriRequestBase);
    }

    public JSONObject request(HttpUriRequestBase httpUriRequestBase, List<NameValuePair> params) throws IOException {
        // The list must be mutable. An immutable list makes add throw
        // UnsupportedOperationException.
        params.add(new BasicNameValuePair("token", token));

        httpUriRequestBase.setEntity(new UrlEncodedFormEntity(params));

        return request(httpUriRequestBase);
    }

    /**
     * Sends an HTTP request to the specified URI with the given parameters and returns the response as a JSONObject.
     *
     * @param  httpUriRequestBase the HTTP request to be sent
     * @return                    the response as a JSONObject
     * @throws                    IOException if an I/O error occurs
     */
    public JSONObject request(HttpUriRequestBase httpUriRequestBase) throws IOException {
        // Initialize the HTTP client
        if (httpClient == null) {
            initializeHttpClient();
        }

        // Set the request headers
        httpUriRequestBase.setHeader("Accept", "application/json");
        // Only JSON entities get an explicit Content-Type header. Form and multipart bodies keep
        // the content type their entity carries.
        if (httpUriRequestBase.getEntity() != null && httpUriRequestBase.getEntity().getContentType() != null && httpUriRequestBase.getEntity().getContentType().contains("application/json")) {
            httpUriRequestBase.setHeader("Content-Type", "application/json");
        }

        // Create the response handler
        HttpClientResponseHandler<String> responseHandler = response -> {
            // Only 2xx counts as success. Statuses 500, 422 and 404 map to their own exceptions.
            // Every other status, including redirects and 401, 403 and 503, ends as
            // ClientProtocolException with the body in the message.
            int status = response.getCode();
            HttpEntity entity = response.getEntity();
            // A response without an entity is treated as an empty body.
            String body = (entity != null) ? EntityUtils.toString(entity) : "";

            if (status >= 200 && status < 300) {
                return body;
            } else if (status == 500) {
                throw new ServerException(status, body);
            } else if (status == 422) {
                throw new UnprocessableEntityException(status, body);
            } else if (status == 404) {
                throw new NotFoundException(status, body);
            } else {
                throw new ClientProtocolException("Unexpected response status: " + status + "\n" + body);
            }
        };

        // Execute the request
        String responseBody = httpClient.execute(httpUriRequestBase, responseHandler);

        // Return the response
        if (responseBody.isEmpty()) {
            // An empty body gives an empty JSONObject, so callers reading "data" then get a
            // JSONException. A body that is not a JSON object also throws JSONException, which is
            // unchecked.
            return new JSONObject();
        } else {
            return new JSONObject(responseBody);
        }
    }

}
