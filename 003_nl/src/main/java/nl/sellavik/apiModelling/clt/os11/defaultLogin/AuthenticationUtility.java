/*
 * Builds HTTP header lists for OutSystems calls and extracts the CSRF token from a URL-encoded nr2
 * cookie value. createXCrsftTokenHeader does the extraction, and both createAuthHeaders and
 * isValidNr2 rely on it. Because of that, an nr2 value without a crf entry makes them throw rather
 * than return. createAnonymousAuthHeaders uses fixed values from BasicAuthenticationValues
 * instead.
 */
package nl.sellavik.apiModelling.clt.os11.defaultLogin;

import static nl.sellavik.apiModelling.clt.os11.defaultLogin.BasicAuthenticationValues.ANONYMOUS_NR1USERS;
import static nl.sellavik.apiModelling.clt.os11.defaultLogin.BasicAuthenticationValues.ANONYMOUS_XCRF_LOGIN_TOKEN;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.sellavik.apiModelling.clt.OutSystemsActionPackException;

public final class AuthenticationUtility {

    private AuthenticationUtility() {
    }

    /**
     * Returns a new mutable list in the order X-CSRFToken, Content-Type, Accept; the token is
     * parsed from nr2, and a parse failure propagates to the caller.
     */
    public static List<Map.Entry<String, String>> createAuthHeaders(String nr1, String nr2) {
        List<Map.Entry<String, String>> headers = new ArrayList<>();
        headers.add(Map.entry("X-CSRFToken", createXCrsftTokenHeader(nr2)));
        headers.add(Map.entry("Content-Type", "application/json"));
        headers.add(Map.entry("Accept", "application/json"));
        return headers;
    }

    public static List<Map.Entry<String, String>> createAnonymousAuthHeaders() {
        List<Map.Entry<String, String>> headers = new ArrayList<>();
        headers.add(Map.entry("Cookie", ANONYMOUS_NR1USERS));
        headers.add(Map.entry("X-CSRFToken", ANONYMOUS_XCRF_LOGIN_TOKEN));
        headers.add(Map.entry("Content-Type", "application/json"));
        headers.add(Map.entry("Accept", "application/json"));
        return headers;
    }

    /**
     * Null or blank input returns false without parsing; otherwise an nr2 lacking a crf entry
     * throws from the parser rather than returning false.
     */
    public static boolean isValidNr2(String nr2) {
        if (nr2 == null | (nr2 != null && nr2.trim().isEmpty())) {
            return false;
        }
        String token = createXCrsftTokenHeader(nr2);
        // The anonymous token is compared by content and excluded.
        return token != null && (!token.trim().isEmpty() & !token.equals(ANONYMOUS_XCRF_LOGIN_TOKEN));
    }

    /**
     * URL-decodes the input, then takes the text after the first crf= up to the nearest following
     * semicolon. For example, crf%3dabc%3buid%3d0 decodes to crf=abc;uid=0 and gives abc, while
     * crf=abc with no semicolon throws. URLDecoder also turns a plus sign into a space.
     */
    public static String createXCrsftTokenHeader(String nr2Users) {
        final Pattern tokenPatter = Pattern.compile("crf=(?<Crf>.*?);");
        final Matcher regexMatcher = tokenPatter.matcher(URLDecoder.decode(nr2Users, StandardCharsets.UTF_8));

        if ((regexMatcher != null) && regexMatcher.find()) {
            return regexMatcher.group("Crf");
        } else {
            throw new OutSystemsActionPackException("Not a valid nr2Users: " + nr2Users);
        }
    }

}
