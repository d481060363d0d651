package josf.util;

import io.vertx.core.json.Json;

import java.util.Set;

public class StringUtils {

    public static final String MASK = "*****";

    private StringUtils() {
    }

    /**
     * Whitespace-only also counts as empty.
     */
    public static boolean IsNullBlankOrEmtpy(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Replaces every occurrence of each non-empty secret in the text by a mask.
     */
    public static String obfuscateSecret(String text, Set<String> secrets) {
        if (text == null || secrets == null) {
            return text;
        }
        String result = text;
        for (String secret : secrets) {
            // Blank secrets are skipped; otherwise a single space as a secret would mask every
            // space in the text.
            if (!IsNullBlankOrEmtpy(secret)) {
                result = result.replace(secret, MASK);
            }
        }
        return result;
    }

    /**
     * Masks the secrets inside a JSON text. A secret stands JSON-escaped in the text, so the
     * escaped form is replaced as well, keeping the JSON valid.
     */
    public static Object obfuscateJsonStringSecret(String json, Set<String> secrets) {
        if (json == null || secrets == null) {
            return json;
        }
        String result = json;
        for (String secret : secrets) {
            if (!IsNullBlankOrEmtpy(secret)) {
                // Json.encode gives the quoted JSON string. Stripping the first and last character
                // gives the escaped form: p"w becomes p\"w. The escaped form is replaced first,
                // then the raw form.
                String encoded = Json.encode(secret);
                result = result.replace(encoded.substring(1, encoded.length() - 1), MASK).replace(secret, MASK);
            }
        }
        return result;
    }
}
