/*
 * Provides deprecated test-data functions that render the current local time as text, formatted
 * with the FormatTime config key or HH:mm:ss when that is unavailable. now(params) first shifts
 * the time by every sign-amount-unit token found in params. Both methods log a deprecation warning
 * on each call.
 */
package nl.sellavik.test.data.functions.chronical;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

import webApp.Starter;

public class TimeFunctions extends FunctionalTestData {

    private Logger LOG = Logger.getLogger(getClass());

    public TimeFunctions(TestContext ctx) {
        super(ctx);
    }

    @Deprecated
    @JosfFunction(
            description = "\n##########\n" +
                    "DEPRECATION NOTE: ${now()}. Use ${dateTime(<time format>)} instead.\n" +
                    "##########\n",
            name = "${now()}"
    )
    public String now() {
        LOG.warn("\n##########\n" +
                "DEPRECATION NOTE: ${now()}. Use ${dateTime(<time format>)} instead.\n" +
                "##########\n");
        LocalTime time = LocalTime.now();

        String timePattern;

        // A null Starter.config surfaces as a NullPointerException, and HH:mm:ss is used instead;
        // the same default covers an absent key.
        try {
            timePattern = Starter.config.getString("FormatTime","HH:mm:ss");
        } catch (NullPointerException noConfigFound) {
            timePattern = "HH:mm:ss";
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timePattern);


        return time.format(formatter);
    }

    @Deprecated
    @JosfFunction(
            description = "\n##########\n" +
                    "DEPRECATION NOTE: ${now(params)}. Use ${dateTime(<time format>)} instead.\n" +
                    "##########\n",
            name = "${now(params)}"
    )
    public String now(String params) {
        LOG.warn(String.format("\n##########\n" +
                "DEPRECATION NOTE: ${now(%1$s)}. Use ${dateTime(<time format>, %1$s)} instead.\n" +
                "##########\n",
                params));

        LocalTime time = LocalTime.now();

        // A token is a sign (empty means add), digits and one of h, m or s. Here m means minutes,
        // not months as in the date functions.
        Pattern pattern = Pattern.compile("(\\+|-|)(\\d+)([hms])");
        Matcher match = pattern.matcher(params);

        boolean matchFound = false;

        // For "+1h-30m", one hour is added and then 30 minutes are subtracted. LocalTime wraps
        // around midnight, so 23:30 shifted by +1h gives 00:30.
        while (match.find()) {
            matchFound = true;
            String plusMin = match.group(1).equals("") ? "+" : match.group(1);
            int num = Integer.parseInt(match.group(2));
            String type = match.group(3).equals("") ? "h" : match.group(3);

            ChronoUnit unit;

            switch (type) {
                case "h":
                    unit = ChronoUnit.HOURS;
                    break;
                case "m":
                    unit = ChronoUnit.MINUTES;
                    break;
                case "s":
                    unit = ChronoUnit.SECONDS;
                    break;
                default:
                    unit = ChronoUnit.HOURS;
            }

            switch (plusMin) {
                case "+":
                    time = time.plus(num, unit);
                    break;
                case "-":
                    time = time.minus(num, unit);
                    break;
            }
        }

        // Unlike the date variants, params containing no token at all is rejected, and that
        // includes an empty string.
        if (!matchFound) {
            throw new IllegalArgumentException("Please use the correct time format (+1h, -12m, +28s)");
        }

        String timePattern;
        try {
            timePattern = Starter.config.getString("FormatTime","HH:mm:ss");
        } catch (NullPointerException noConfigFound) {
            timePattern = "HH:mm:ss";
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timePattern);

        return time.format(formatter);
    }
}
