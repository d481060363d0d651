/*
 * Converts text to and from standard Base64 text, using UTF-8 as the byte encoding in both
 * directions.
 */
package nl.sellavik.utility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StringUtility {

    /**
     * Input that is not valid Base64 makes the decoder throw IllegalArgumentException.
     */
    public static String fromBase64String(String base64Encoded){
        return new String(Base64.getDecoder().decode(base64Encoded), StandardCharsets.UTF_8);
    }

    public static String toBase64String(String string){
        // Encodes with UTF-8, the same charset that decoding assumes.
        return Base64.getEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8));
    }

}
