/*
 * Reads an operator-prefixed expectation from test data and asserts an actual value against it.
 * getOperator picks the leading operator, getValue strips it and any enclosing quotes, and cast
 * can turn the remaining text into an Integer, Long, Float or Double. match first compares
 * JSON-shaped strings with JSONAssert. Otherwise it coerces the expectation to the actual value's
 * type and applies a Hamcrest matcher chosen by the operator. Failed checks are raised as
 * AssertionError.
 */
package actions;

import org.json.JSONException;
import org.skyscreamer.jsonassert.JSONAssert;
import org.skyscreamer.jsonassert.JSONCompareMode;

public class ActionOperator {

    /**
     * Gets testdata `operator` from input in test data
     * @param testData
     * @return String testOperator
     */
    public static String getOperator(String testData) {
        // Whitespace is removed, then any word character followed by a run of non-digits is
        // deleted, so digits after the operator survive; for example "  >= 10" becomes ">=10".
        testData = testData.replaceAll("\\s","").replaceAll("\\w\\D+","");
        // Two-character operators are tested before their one-character prefixes; checking ">"
        // first would make ">=10" return ">".
        if (testData.startsWith("=>")) {
            return "=>";
        } else if (testData.startsWith(">=")) {
            return ">=";
        } else if (testData.startsWith(">")) {
            return ">";
        } else if (testData.startsWith("=<")) {
            return "=<";
        } else if (testData.startsWith("<=")) {
            return "<=";
        } else if (testData.startsWith("<")) {
            return "<";
        } else if (testData.startsWith("==")) {
            return "==";
        } else if (testData.startsWith("=")) {
            return "=";
        } else if (testData.startsWith("!=")) {
            return "!=";
        } else if (testData.startsWith("~")) {
            return "~";
        } 
        // Text with no recognised prefix, including empty text, falls back to equality.
        return "=";
    }
    
    /**
     * Returns the test data without the leading operator and surrounding quotes
     * @param testData test data in plain form
     * @param operator Operator as String from `getOperator()` method
     * @return String of testdata
     */
    public static String getValue(String testData, String operator) {
        String value = testData;
        // The operator is removed only when it leads the trimmed text; for example, with ">=", the
        // input  >= "abc"  becomes "abc" and then abc.
        if (testData.trim().startsWith(operator)) {
            value = testData.trim().replaceFirst(operator, "").trim();
        }
        // Only one enclosing pair of double quotes is removed; inner quotes stay.
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1,value.length()-1);
        }
        return value;
    }
    
    /**
     * "=", "==" and any unlisted operator fall through to is(expectation), and "~" checks that the
     * actual string contains the expectation's text.
     */
    private static <T> org.hamcrest.Matcher<T> getMatcher(String operator, Comparable expectation) {
        org.hamcrest.Matcher matcher = null;
        switch(operator) {
            case ">": matcher = org.hamcrest.Matchers.greaterThan(expectation); break;
            case "<": matcher = org.hamcrest.Matchers.lessThan(expectation);  break;
            case "<=": 
            case "=<":matcher = org.hamcrest.Matchers.lessThanOrEqualTo(expectation);  break;
            case "=>": 
            case ">=": matcher = org.hamcrest.Matchers.greaterThanOrEqualTo(expectation);  break;
            case "!=": matcher = org.hamcrest.Matchers.is(org.hamcrest.Matchers.not(expectation));  break;
            case "~": matcher = org.hamcrest.Matchers.containsString(expectation.toString()); break;
            default: matcher = org.hamcrest.Matchers.is(expectation);  break;
        } 
        return matcher;
    }

    /**
     * Overload that compares JSON strictly.
     */
    public static <T> void match(T actual, Comparable<?> expect, String operator) {
        match(actual, expect, operator, false);
    }

    public static <T> void match(T actual, Comparable<?> expect, String operator, Boolean lenientJson) {

        // JSON comparison
        if (actual instanceof CharSequence && expect instanceof CharSequence) {
            String actualText = actual.toString().trim();
            String expectedText = expect.toString().trim();
            // Both sides must look like JSON, otherwise the strings go on to operator matching; on
            // the JSON path the operator is ignored.
            if (looksLikeJson(actualText) && looksLikeJson(expectedText)) {
                try {
                    // LENIENT accepts extra fields in the actual text and any array order; STRICT
                    // requires an exact match.
                    JSONCompareMode mode = lenientJson ? JSONCompareMode.LENIENT : JSONCompareMode.STRICT;
                    JSONAssert.assertEquals(expectedText, actualText, mode);
                    return; // JSON compared successfully, no need for further matching
                } catch (JSONException err) {
                    // Unparseable JSON is reported as an assertion failure instead of a checked
                    // exception.
                    throw new AssertionError(err.getMessage());
                }
            }
        }

        try {
            // Normal check
            if (actual instanceof Double) expect = Double.parseDouble(expect.toString().trim());
            if (actual instanceof Float) expect = Float.parseFloat(expect.toString().trim());
            if (actual instanceof Integer) expect = Integer.parseInt(expect.toString().trim());
            if (actual instanceof Boolean) expect = Boolean.parseBoolean(expect.toString().trim());
            if (actual instanceof Long) expect = Long.parseLong(expect.toString().trim());
        } catch (NumberFormatException e) {
            // A non-numeric expectation for a numeric actual value becomes a readable assertion
            // failure.
            throw new AssertionError(String.format("Expected: \"%s\" is not equal to actual: \"%s\"", expect, actual));
        }

        org.hamcrest.Matcher<T> matcher = getMatcher(operator, expect);
        org.hamcrest.MatcherAssert.assertThat(actual, matcher);

    }

    /**
     * Checks only the outer brackets; the content is validated later by JSONAssert.
     */
    private static boolean looksLikeJson(String s) {
        if (s.isEmpty()) return false;

        char first = s.charAt(0);
        char last = s.charAt(s.length() - 1);

        return (first == '{' && last == '}') || (first == '[' && last == ']');
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Comparable cast(String s) {
        if (isInteger(s)) {
            return Integer.parseInt(s);
        } else if (isLong(s)) {
            return Long.parseLong(s);
        } else if (isFloat(s)) {
            return Float.parseFloat(s);
        } else if (isDouble(s)) {
            return Double.parseDouble(s);
        }
        return s;
    }
    
    private static boolean isInteger(String s) {
        if (s.contains(".")) {
            return false;
        }
        try {
            Integer.parseInt(s);
        } catch(Exception ignore) {
            return false;
        }
        return true;
    }
    
    private static boolean isLong(String s) {
        if (s.contains(".")) {
            return false;
        }
        try {
            Long.parseLong(s);
        } catch(Exception ignore) {
            return false;
        }
        return true;
    }
    
    private static boolean isFloat(String s) {
        try {
            if (s.contains(".")) {
                // Float.parseFloat returns Infinity instead of throwing on overflow, so this range
                // test is what passes large values on to Double.
                if (Float.parseFloat(s) > Float.MAX_VALUE) {
                    return false;
                }
                Float.parseFloat(s);
            } else {
                    return false;
            }
        } catch(Exception ignore) {
            return false;
        }
        return true;
    }
    
    private static boolean isDouble(String s) {
        try {
            if (s.contains(".")) {
                // A value too large even for double parses to Infinity and fails this test, which
                // leaves cast returning the string.
                if (Double.parseDouble(s) > Double.MAX_VALUE) {
                    return false;
                }
                Double.parseDouble(s);
            } else {
                    return false;
            }
        } catch(Exception ignore) {
            return false;
        }
        return true;
    }
}
