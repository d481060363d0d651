/*
 * Cuts a piece out of a text using start and end markers, each either a number or a piece of text.
 * The two-argument substring passes the full length as the end. The three-argument version first
 * strips surrounding double quotes with removeDoubleQuotes, then resolves each marker into a
 * 1-based start and an exclusive end index.
 */
package nl.sellavik.test.data.functions.testdata;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

/**
 * The Class StringFunctions.
 */
public class StringFunctions extends FunctionalTestData {

    public StringFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns a part of the given full text, from the given from text parameter onwards.", name = "${substring(full text, from text)}")
    public String substring(String fullString, String startStr) {
        return substring(fullString, startStr, Integer.toString(fullString.length()));
    }

    @JosfFunction(
            description = "Returns a part of the given full text, between the given from text parameter untill (excluding) the end text.",
            name = "${substring(full text, from text, end text)}")
    public String substring(String fullString, String startStr, String endStr) {
        fullString = removeDoubleQuotes(fullString);
        startStr = startStr.trim();
        endStr = endStr.trim();
        boolean startIsString = false;
        boolean endIsString = false;
        int startInt;
        if (isNumeric(startStr)) {
            startInt = Integer.parseInt(startStr);
        } else {
            startIsString = true;
            startStr = removeDoubleQuotes(startStr);
            // 1-based position right after the given startStr
            int startIndex = fullString.indexOf(startStr);
            if (startIndex == -1) {
                throw new IllegalArgumentException("Start text not found in full text: " + startStr);
            }
            // In "abcdef", start "b" is found at index 1, which gives 3, the position of "c".
            startInt = startIndex + startStr.length() + 1;
        }
        int endInt;
        if (isNumeric(endStr)) {
            endInt = Integer.parseInt(endStr);
        } else {
            endIsString = true;
            endStr = removeDoubleQuotes(endStr);
            // Exclude the given endStr in the return value
            endInt = fullString.lastIndexOf(removeDoubleQuotes(endStr));
        }
        // With a text start and a numeric end, the end counts characters from the start. Start "b"
        // with end "2" gives 2 + 3 - 1 = 4, so the result is "cd".
        if (startIsString && !endIsString) {
            endInt += startInt - 1;
        }
        // An end beyond the text, or an end text that is not found, means up to the end of the
        // text. With the two-argument form, start "b" yields "cdef".
        if (endInt > fullString.length() || endInt == -1) {
            endInt = fullString.length();
        }
        // A negative numeric start takes that many characters from the end and ignores the end
        // marker, so "-2" gives "ef". Otherwise start "2" and end "4" give "bcd".
        String returnValue = startInt < 0 ? fullString.substring(fullString.length() + startInt) : fullString.substring(startInt - 1, endInt);
        return returnValue;
    }

    public boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private String removeDoubleQuotes(String str) {
        // One pair of surrounding quotes is removed, together with a trailing backslash left
        // inside them, and then a pair of escaped quotes. An empty argument makes charAt throw
        // StringIndexOutOfBoundsException.
        if (str.charAt(0) == '\"' && str.charAt(str.length() - 1) == '\"') {
            str = str.substring(1, str.length() - 1);
            if (str.endsWith("\\")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        if (str.startsWith("\\\"") && str.endsWith("\\\"")) {
            str = str.substring(2, str.length() - 2);
        }
        return str;
    }
}
