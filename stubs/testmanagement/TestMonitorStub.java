/*
 * Stand-in for the outside test-management service (TestMonitor) that
 * com.solnebex.client.reporter.Connector talks to. It serves the reporter API the client calls,
 * over HTTPS at https://localhost:<port>/api/v1/reporters/<source>/:
 *   POST create      (form: token, milestone_id, milestone, type, test_environment_id) -> {"data": report}
 *   POST submit      (JSON: token, report_id, type, data{suites, start_time, duration})  -> {"data": report + test_run}
 *   POST attachment  (multipart: token, report_id, id, attachment)                      -> {"data": attachment}
 * Reports, their submitted suites and attachments are kept in memory. A wrong token answers 401,
 * an unknown report or test result 404, a missing field 422.
 * The certificate is self-signed for "localhost"; the client trusts it through the JVM trust
 * store, so the server runs with -Djavax.net.ssl.trustStore=<trustStore()> and
 * -Djavax.net.ssl.trustStorePassword=<password> (main prints both).
 * Start by hand: java -cp "target/test-classes:target/classes:target/lib/*" testmanagement.TestMonitorStub <port> [token]
 */
package testmanagement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestMonitorStub {

    public static final String PASSWORD = "stubpass";

    /** A report as the service keeps it. */
    public static class StoredReport {
        public final String id;
        public final String type;
        public final Map<String, String> createParams;
        public String testRunId;
        public JSONObject submitted;
        public final List<Map<String, Object>> attachments = new ArrayList<>();

        StoredReport(String id, String type, Map<String, String> createParams) {
            this.id = id;
            this.type = type;
            this.createParams = createParams;
        }
    }

    private final String token;
    /**
     * Reports live only in this map and are gone once the process ends, unlike the service, which
     * keeps them.
     */
    private final Map<String, StoredReport> reports = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private HttpsServer server;
    private Path trustStore;

    public TestMonitorStub(String token) {
        this.token = token;
    }

    public static void main(String... args) throws Exception {
        TestMonitorStub stub = new TestMonitorStub(args.length > 1 ? args[1] : null);
        int port = stub.start(Integer.parseInt(args[0]));
        System.out.println("TestMonitor stand-in on https://localhost:" + port + " (domain localhost:" + port + ")");
        System.out.println("start the server with -Djavax.net.ssl.trustStore=" + stub.trustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    /** Starts on the given port (0 for a free one) and returns the port. */
    public int start(int port) throws Exception {
        // The service presents a publicly trusted certificate. This stub makes a new self-signed
        // one for localhost on every start, so a client reaches it only while its JVM trust store
        // points at the file written below.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("stub", pair.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("testmonitor-stub", certificate);
        trustStore = Files.createTempFile("testmonitor-stub", ".p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trusted.store(out, PASSWORD.toCharArray());
        }

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/reporters/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Trust store (PKCS12, password PASSWORD) holding the stub's certificate. */
    public Path trustStore() {
        return trustStore;
    }

    public Map<String, StoredReport> reports() {
        return reports;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String action = path.length == 6 ? path[5] : "";
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 404, new JSONObject().put("message", "Not found"));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            switch (action) {
                case "create":
                    create(exchange, form(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "submit":
                    submit(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "attachment":
                    attachment(exchange, multipart(body, contentType));
                    break;
                default:
                    answer(exchange, 404, new JSONObject().put("message", "Not found"));
            }
        } catch (RuntimeException bad) {
            answer(exchange, 422, new JSONObject().put("message", String.valueOf(bad.getMessage())));
        }
    }

    private boolean refused(HttpExchange exchange, Object given) throws IOException {
        // Built with a null token, this stub accepts any token that is given, whereas the service
        // refuses one it did not issue.
        if (given == null || (token != null && !token.equals(given))) {
            answer(exchange, 401, new JSONObject().put("message", "Unauthenticated."));
            return true;
        }
        return false;
    }

    private void create(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (refused(exchange, params.get("token"))) {
            return;
        }
        String id = String.valueOf(ids.incrementAndGet());
        StoredReport report = new StoredReport(id, params.getOrDefault("type", "automated"), params);
        reports.put(id, report);
        answer(exchange, 201, new JSONObject().put("data", reportJson(exchange, report)));
    }

    private void submit(HttpExchange exchange, JSONObject request) throws IOException {
        if (refused(exchange, request.opt("token"))) {
            return;
        }
        StoredReport report = reports.get(request.get("report_id").toString());
        if (report == null) {
            answer(exchange, 404, new JSONObject().put("message", "Report not found"));
            return;
        }
        JSONObject data = request.getJSONObject("data");
        data.getJSONArray("suites");
        data.get("start_time");
        data.getLong("duration");
        report.submitted = data;
        report.testRunId = String.valueOf(ids.incrementAndGet());
        answer(exchange, 200, new JSONObject().put("data", reportJson(exchange, report)));
    }

    private void attachment(HttpExchange exchange, Map<String, Object> parts) throws IOException {
        if (refused(exchange, parts.get("token"))) {
            return;
        }
        StoredReport report = reports.get(String.valueOf(parts.get("report_id")));
        String testCaseId = String.valueOf(parts.get("id"));
        if (report == null || report.submitted == null || !holdsTestCase(report.submitted.getJSONArray("suites"), testCaseId)) {
            answer(exchange, 404, new JSONObject().put("message", "Test result not found"));
            return;
        }
        byte[] file = (byte[]) parts.get("attachment");
        if (file == null) {
            throw new IllegalArgumentException("The attachment field is required.");
        }
        Map<String, Object> stored = new HashMap<>();
        stored.put("testCaseId", testCaseId);
        stored.put("fileName", parts.get("attachment.filename"));
        stored.put("content", file);
        report.attachments.add(stored);
        answer(exchange, 201, new JSONObject().put("data", new JSONObject()
                .put("id", report.attachments.size()).put("name", parts.get("attachment.filename")).put("size", file.length)));
    }

    private static boolean holdsTestCase(JSONArray suites, String testCaseId) {
        for (int i = 0; i < suites.length(); i++) {
            JSONObject suite = suites.getJSONObject(i);
            JSONArray testCases = suite.optJSONArray("test_cases");
            for (int t = 0; testCases != null && t < testCases.length(); t++) {
                if (testCaseId.equals(testCases.getJSONObject(t).optString("id"))) {
                    return true;
                }
            }
            if (suite.optJSONArray("suites") != null && holdsTestCase(suite.getJSONArray("suites"), testCaseId)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject reportJson(HttpExchange exchange, StoredReport report) {
        JSONObject json = new JSONObject().put("id", Integer.parseInt(report.id)).put("type", report.type);
        if (report.testRunId != null) {
            json.put("test_run", new JSONObject().put("id", Integer.parseInt(report.testRunId))
                    .put("url", "https://localhost:" + server.getAddress().getPort() + "/test-runs/" + report.testRunId));
        }
        return json;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** Text parts as strings, file parts as bytes (with "<name>.filename"). */
    private static Map<String, Object> multipart(byte[] body, String contentType) {
        String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 keeps every byte as one char, so file contents survive the split.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Object> parts = new HashMap<>();
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = headers.replaceFirst("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                parts.put(name + ".filename", headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                parts.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
