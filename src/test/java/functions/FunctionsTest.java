/*
 * Checks the test data functions by what a step computes from them. value sends a set-variable
 * step with data "v = <call>" and reads buffer v back; error sends the same step and returns the
 * errorMessage of the 500 answer. start makes one project and one context before any test, and
 * send adds the project id to each request. Every test reuses that context, so buffer v carries
 * the last value from one call to the next. The tests recompute check digits, dates and TOTP codes
 * on their own to judge the values.
 */
package functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.TestServer;

/**
 * The test data functions: their list, and their values as a test step's data uses them (a
 * "set variable" step through PUT /api/v2/action, its buffer read back from the context).
 */
class FunctionsTest {

    /**
     * One client for all requests; each send reads the port from TestServer.start().
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Both are set once in start and used by every request.
     */
    private static String projectId;
    private static String contextId;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // The project folder is named functions under the server home, which getProjectPath must
        // return later.
        projectId = new JsonObject(TestServer.send("POST", "/api/workspace/project", new JsonObject().put("name", "functions")
                .put("location", TestServer.home().resolve("functions").toString()).encode()).body()).getString("id");
        JsonObject preferences = new JsonObject().put("webAUTPreferences", new JsonObject())
                .put("apiAUTPreferences", new JsonObject()).put("securitySettings", new JsonObject());
        HttpResponse<String> context = send("POST", "/api/test/functions", preferences.encode());
        // A new context is answered with 201.
        assertEquals(201, context.statusCode(), context.body());
        contextId = new JsonObject(context.body()).getString("id");
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.start() + path))
                .header("project-id", projectId).header("content-type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The value the data gives, as stored in the context's buffer "v" by a "set variable" step. */
    private static String value(String data) throws Exception {
        // The step's data assigns the call to v, so the function's result lands in buffer v.
        JsonObject step = new JsonObject().put("contextId", contextId).put("webAction", new JsonObject()
                .put("actionId", "web-set-variable").put("subActionId", "")
                .put("object", new JsonObject().put("type", "flat").put("object", ""))
                .put("testdata", new JsonObject().put("data", "v = " + data))
                .put("options", new JsonArray()).put("takeScreenshot", "-1"));
        HttpResponse<String> answer = send("PUT", "/api/v2/action", step.encode());
        assertEquals(200, answer.statusCode(), answer.body());
        // A set-variable step that works is reported as INFO.
        assertEquals("INFO", new JsonObject(answer.body()).getString("result"), answer.body());
        // Reads the whole context and takes buffer v as a string.
        return new JsonObject(send("GET", "/api/test/" + contextId, null).body()).getJsonObject("buffers").getString("v");
    }

    /** The error message of a step whose data calls a function that refuses it. */
    private static String error(String data) throws Exception {
        JsonObject step = new JsonObject().put("contextId", contextId).put("webAction", new JsonObject()
                .put("actionId", "web-set-variable").put("subActionId", "")
                .put("object", new JsonObject().put("type", "flat").put("object", ""))
                .put("testdata", new JsonObject().put("data", "v = " + data)).put("options", new JsonArray()));
        HttpResponse<String> answer = send("PUT", "/api/v2/action", step.encode());
        // A function that refuses its input makes the step answer 500, with the reason in
        // errorMessage.
        assertEquals(500, answer.statusCode(), answer.body());
        return new JsonObject(answer.body()).getString("errorMessage");
    }

    /**
     * Remainder by 97 of a digit string too long for a long, hence BigInteger.
     */
    private static int mod97(String digits) {
        return new BigInteger(digits).mod(BigInteger.valueOf(97)).intValue();
    }

    @Test
    void listNamesEveryFunctionOnce() throws Exception {
        JsonArray functions = new JsonArray(TestServer.send("GET", "/api/functions", null).body());
        HashSet<String> titles = new HashSet<>();
        // Set.add returns false on a repeat, so a title listed twice fails with that function in
        // the message.
        functions.forEach(function -> assertTrue(titles.add(((JsonObject) function).getString("title")), function.toString()));
        // Only these twelve titles must be present; others may be listed too.
        assertTrue(titles.containsAll(List.of("${iban()}", "${bsn()}", "${RRN(DD-MM-YYYY, gender)}", "${dateTime(format, modifier)}",
                "${calculate(mathExpression)}", "${totp(secret)}", "${secret(name)}", "${getEnvVar(name)}", "${fileToBase64(file-path)}",
                "${random.pickFromList(values)}", "${getProjectPath()}", "${substring(full text, from text)}")), titles.toString());
        // Only the first function's description is checked to be non-empty.
        assertTrue(functions.getJsonObject(0).getString("description").length() > 0);
    }

    @Test
    void numbersCarryTheirCheckDigits() throws Exception {
        // Three call forms, each of which must give NL, two check digits, bank code TEST or ABNA
        // and ten account digits.
        for (String data : new String[] {"${iban()}", "${iban(F)}", "${iban(ABNA, F)}"}) {
            // Spaces are removed first, since the grouped form contains them.
            String iban = value(data).replace(" ", "");
            assertTrue(iban.matches("NL\\d\\d(TEST|ABNA)\\d{10}"), iban);
            // ISO 7064 mod 97-10 over the rearranged number, letters as 10..35
            String rearranged = iban.substring(4) + iban.substring(0, 4);
            StringBuilder digits = new StringBuilder();
            // Character.digit in radix 36 keeps 0 to 9 and maps A to Z onto 10 to 35, so N becomes
            // 23 and L becomes 21.
            rearranged.chars().forEach(c -> digits.append(Character.digit(c, 36)));
            assertEquals(1, mod97(digits.toString()), iban);
            // The ten account digits start at index 8, after NL, the check digits and four bank
            // letters. They are weighted 10 down to 1, and the sum must divide by 11.
            int eleven = 0;
            for (int i = 0; i < 10; i++) {
                eleven += (10 - i) * (iban.charAt(8 + i) - '0');
            }
            assertEquals(0, eleven % 11, iban);
        }
        // With ABNA and F the value comes grouped: NL and check digits, the bank code, two groups
        // of four, then two digits.
        assertTrue(value("${iban(ABNA, F)}").matches("NL\\d\\d ABNA \\d{4} \\d{4} \\d\\d"));

        String bsn = value("${bsn()}");
        int proof = 0;
        for (int i = 0; i < 9; i++) {
            // The eleven-test: the first eight digits are weighted 9 down to 2 and the last -1,
            // and the sum must be a multiple of 11.
            proof += (i == 8 ? -1 : 9 - i) * (bsn.charAt(i) - '0');
        }
        assertEquals(9, bsn.length());
        assertEquals(0, proof % 11, bsn);

        // The date 03-02-2001 in DD-MM-YYYY form must lead as yymmdd 010203, and m must give an
        // odd serial in digits 7 to 9.
        String man = value("${RRN(03-02-2001, m)}");
        assertTrue(man.startsWith("010203"), man);
        assertEquals(1, Integer.parseInt(man.substring(6, 9)) % 2, man);
        // For a birth from 2000 on, the last two digits must be 97 minus the remainder by 97 of
        // "2" followed by the first nine digits.
        assertEquals(97 - mod97("2" + man.substring(0, 9)), Integer.parseInt(man.substring(9)), man);
        // Without a gender the serial comes out even, and for 1985 the check uses the nine digits
        // without the leading 2.
        String woman = value("${RRN(31-12-1985)}");
        assertTrue(woman.startsWith("851231"), woman);
        assertEquals(0, Integer.parseInt(woman.substring(6, 9)) % 2, woman);
        assertEquals(97 - mod97(woman.substring(0, 9)), Integer.parseInt(woman.substring(9)), woman);
    }

    @Test
    void datesAndTimesMoveByTheirModifiers() throws Exception {
        // Expected dates come from the test machine's clock and zone, which the server's results
        // must agree with.
        LocalDate today = LocalDate.now();
        // With no arguments the result is today in ISO form yyyy-MM-dd.
        assertEquals(today.format(DateTimeFormatter.ISO_LOCAL_DATE), value("${dateTime()}"));
        assertEquals(today.plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE), value("${dateTime(yyyy-MM-dd, +1d)}"));
        // today is accepted like dateTime, and -1m+2d chains modifiers: one month back, then two
        // days on.
        assertEquals(today.minusMonths(1).plusDays(2).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), value("${today(dd-MM-yyyy, -1m+2d)}"));
        // A lone modifier keeps the default format.
        assertEquals(today.plusWeeks(2).format(DateTimeFormatter.ISO_LOCAL_DATE), value("${today(+2w)}"));
        // dateTimeZone takes the zone first; only the year is compared.
        assertEquals(String.valueOf(LocalDate.now(ZoneOffset.UTC).getYear() - 1), value("${dateTimeZone(UTC, yyyy, -1y)}"));
        // +2h-30m must come out 90 minutes ahead, as a value that parses as a local time.
        LocalTime later = LocalTime.parse(value("${now(+2h-30m)}"));
        long minutes = ChronoUnit.MINUTES.between(LocalTime.now().plusMinutes(90), later);
        // The difference must be within one minute either way, or at least 1439 minutes when the
        // two times lie on opposite sides of midnight.
        assertTrue(Math.abs(minutes) <= 1 || Math.abs(minutes) >= 1439, later.toString());
        // An unknown zone id is refused with a message that names it.
        assertTrue(error("${dateTimeZone(Nowhere/Here)}").startsWith("The given timeZoneID 'Nowhere/Here' is unknown"));
    }

    @Test
    void calculateEvaluatesAndFormats() throws Exception {
        // Operator precedence holds: 2 * 3 first, then 1 + 6 gives 7.
        assertEquals("7", value("${calculate(1 + 2 * 3)}"));
        // a buffer inside the call is filled in first
        assertEquals("14", value("${calculate(${v} * 2)}"));
        // The second argument is a decimal format: 10 / 4 gives 2.5, shown with two decimals as
        // 2.50.
        assertEquals("2.50", value("${calculate(10 / 4, 0.00)}"));
        // A third argument nl switches the decimal separator to a comma.
        assertEquals("2,50", value("${calculate(10 / 4, 0.00, nl)}"));
        // A letter is refused as an invalid character, while a dangling operator is refused as an
        // invalid expression.
        assertEquals("Expression contains invalid characters", error("${calculate(1 + x)}"));
        assertEquals("Not a valid mathExpression to calculate", error("${calculate(2 *)}"));
    }

    @Test
    void otherFunctionsGiveTheirValues() throws Exception {
        // With text arguments substring returns what lies between them, here between <a> and </a>.
        assertEquals("b", value("${substring(<a>b</a>, <a>, </a>)}"));
        // With numbers the range is 1-based and inclusive: characters 1 to 5 of "Hello world" give
        // "Hello".
        assertEquals("Hello", value("${substring(Hello world, 1, 5)}"));
        assertTrue(List.of("red", "green", "blue").contains(value("${random.pickFromList(red, green, blue)}")));
        // upper gives six characters drawn from capitals and digits.
        assertTrue(value("${random(6, upper)}").matches("[A-Z0-9]{6}"));
        // randomNumber(5, 7) leaves out the upper bound, so only 5 or 6 can come out.
        assertTrue(List.of("5", "6").contains(value("${randomNumber(5, 7)}")));
        // Each # in the pattern becomes one digit.
        assertTrue(value("${random.value.numerify(NL-###)}").matches("NL-\\d{3}"));
        // Compared with this JVM's own PATH.
        assertEquals(System.getenv("PATH"), value("${getEnvVar(PATH)}"));
        assertEquals("NO_SUCH_VARIABLE_X is not set as an environment variable", error("${getEnvVar(NO_SUCH_VARIABLE_X)}"));
        // The path must be the location the project was created with.
        assertEquals(TestServer.home().resolve("functions").toString(), value("${getProjectPath()}"));
        // secret is refused while no environment is active.
        assertTrue(error("${secret(password)}").startsWith("When using the ${secret()} function, you must use an active environment"));

        // A four-byte file whose Base64 is built locally from the same bytes.
        Path file = Files.writeString(TestServer.home().resolve("four.txt"), "abcd");
        assertEquals(Base64.getEncoder().encodeToString("abcd".getBytes()), value("${fileToBase64(" + file + ")}"));

        // RFC 6238 over the Base32 secret ("12345678901234567890"): HMAC-SHA1 of the 30-second step
        // count, 6 digits; the step may just have turned
        String code = value("${totp(GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ)}");
        // The current 30-second step; the previous step is tried too, in case the server made its
        // code just before the step turned.
        long step = System.currentTimeMillis() / 30_000;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("12345678901234567890".getBytes(), "HmacSHA1"));
        List<String> codes = new ArrayList<>();
        for (long counter : new long[] {step, step - 1}) {
            // The counter is hashed as 8 big-endian bytes.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            // Dynamic truncation: the low 4 bits of the last of the 20 hash bytes choose where 4
            // bytes are read.
            int offset = hash[19] & 0xf;
            // The top bit is masked off, so the number is non-negative.
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            // Keeps the last six decimal digits, zero-padded, so 1234 gives 001234.
            codes.add(String.format("%06d", binary % 1_000_000));
        }
        assertTrue(codes.contains(code), code + " " + codes);
    }
}
