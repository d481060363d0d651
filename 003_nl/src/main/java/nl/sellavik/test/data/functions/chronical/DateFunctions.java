/*
 * Provides test-data functions that render the current date or date-time as text, optionally
 * shifted by relative modifiers and shown in a chosen time zone. The deprecated today overloads
 * work on a java.time LocalDate, read modifiers such as "-2w+1d" with the shared dateModPattern
 * regex, and log a warning on every call. The dateTime and dateTimeZone overloads work on a Joda
 * DateTime. Their modifiers go through applyModifiers, which walks the string with an
 * AtomicInteger index: getAmount moves that index past the digits so that getChronoUnit can read
 * the unit letter. Format patterns come either from the caller or from the FormatDate config key.
 */
package nl.sellavik.test.data.functions.chronical;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;

import webApp.Starter;

public class DateFunctions extends FunctionalTestData {

    public DateFunctions(TestContext ctx) {
        super(ctx);
    }

    /**
     * Matches one modifier token: an optional sign (empty means add), a decimal amount and one
     * unit letter from y, m, w or d. Here m means months, so "-3m" is three months back.
     */
    private String dateModPattern = "(\\+|-|)(\\d+)([ymwd])";
    private Logger LOG = Logger.getLogger(getClass().getName());


    /**
     * Formats today's date with the configured FormatDate pattern and applies no shift.
     */
    @Deprecated
    @JosfFunction(
            description = "\n##########\n" +
                    "DEPRECATION NOTE: ${today()}. Use ${dateTime()} instead.\n" +
                    "##########\n",
            name = "${today()}"
    )
    public String today() {
        LOG.warn("\n##########\n" +
                "DEPRECATION NOTE: ${today()}. Use ${dateTime()} instead.\n" +
                "##########\n");
        LocalDate date = LocalDate.now();

        String pattern;
        // A null Starter.config surfaces as a NullPointerException, so the yyyy-MM-dd default is
        // used; the same default applies when the key is absent.
        try {
            pattern = Starter.config.getString("FormatDate","yyyy-MM-dd");
        } catch (NullPointerException noConfigFound) {
            pattern = "yyyy-MM-dd";
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);

        return date.format(formatter);
    }

    /**
     * Shifts today's date by each token in params, left to right, then formats it with FormatDate.
     * Text that matches no token is skipped, so an empty or unmatched string yields today.
     */
    @Deprecated
    @JosfFunction(
            description = "\n##########\n" +
                    "DEPRECATION NOTE: ${today(par1)}. Use ${dateTime(<time format>)} instead.\n" +
                    "##########\n",
            name = "${today(par1)}"
    )
    public String today(String params) {
        LOG.warn(String.format("\n##########\n" +
                "DEPRECATION NOTE: ${today(%1$s)}. Use ${dateTime(<format>, %1$s)} instead.\n" +
                "##########\n",
                params));
        LocalDate date = LocalDate.now();
        Pattern dateModificationPattern = Pattern.compile(dateModPattern);
        Matcher match = dateModificationPattern.matcher(params);

        // Each find() yields one token. For "-2w+1d" the first pass subtracts two weeks and the
        // second adds one day.
        while (match.find()) {
            String plusMin = match.group(1).equals("") ? "+" : match.group(1);
            // An amount too large for an int makes parseInt throw NumberFormatException.
            int num = Integer.parseInt(match.group(2));
            String type = match.group(3).equals("") ? "d" : match.group(3);

            ChronoUnit unit;

            switch (type) {
                case "y":
                    unit = ChronoUnit.YEARS;
                    break;
                case "m":
                    unit = ChronoUnit.MONTHS;
                    break;
                case "w":
                    unit = ChronoUnit.WEEKS;
                    break;
                case "d":
                    unit = ChronoUnit.DAYS;
                    break;
                case "h":
                    unit = ChronoUnit.HOURS;
                    break;
                case "s":
                    unit = ChronoUnit.SECONDS;
                    break;
                default:
                    unit = ChronoUnit.DAYS;
            }

            // The sign group admits only +, - or empty, and empty was turned into + above, so one
            // of these two cases always runs.
            switch (plusMin) {
                case "+":
                    date = date.plus(num, unit);
                    break;
                case "-":
                    date = date.minus(num, unit);
                    break;
            }
        }

        String pattern;
        try {
            pattern = Starter.config.getString("FormatDate","yyyy-MM-dd");
        } catch (NullPointerException noConfigFound) {
            pattern = "yyyy-MM-dd";
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);

        return date.format(formatter);
    }

    /**
     * Uses the same token handling as today(params), but formats with the caller's java.time
     * pattern instead of the config and skips parsing when params is empty. params must not be
     * null, since equals is called on it.
     */
    @Deprecated
    @JosfFunction(
            description = "\n##########\n" +
                    "DEPRECATION NOTE: ${today(par1, par2)}. Use ${dateTime(<time format>)} instead.\n" +
                    "##########\n",
            name = "${today(par1, par2)}"
    )
    public String today(String format, String params) {
        LOG.warn(String.format("\n##########\n" +
                "DEPRECATION NOTE: ${today(%1$s, %2$s)}. Use ${dateTime(%1$s, %2$s)} instead.\n" +
                "##########\n",
                format, params));

        LocalDate date = LocalDate.now();

        if (!params.equals("")) {
            Pattern pattern = Pattern.compile(dateModPattern);
            Matcher match = pattern.matcher(params);

            while (match.find()) {
                String plusMin = match.group(1).equals("") ? "+" : match.group(1);
                int num = Integer.parseInt(match.group(2));
                String type = match.group(3).equals("") ? "d" : match.group(3);

                ChronoUnit unit;

                switch (type) {
                    case "y":
                        unit = ChronoUnit.YEARS;
                        break;
                    case "m":
                        unit = ChronoUnit.MONTHS;
                        break;
                    case "w":
                        unit = ChronoUnit.WEEKS;
                        break;
                    case "d":
                        unit = ChronoUnit.DAYS;
                        break;
                    case "h":
                        unit = ChronoUnit.HOURS;
                        break;
                    case "s":
                        unit = ChronoUnit.SECONDS;
                        break;
                    default:
                        unit = ChronoUnit.DAYS;
                }

                switch (plusMin) {
                    case "+":
                        date = date.plus(num, unit);
                        break;
                    case "-":
                        date = date.minus(num, unit);
                        break;
                }
            }
        }

        // An invalid pattern makes ofPattern throw IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);

        return date.format(formatter);
    }



    /**
     * Prints the current instant in the given zone in Joda's default ISO-8601 form, which includes
     * the zone offset.
     */
    @JosfFunction(
            description = "Returns time in given format and with given params in the given timezone.",
            name = "${dateTimeZone(timeZoneID)}"
    )
    public String dateTimeZone(String timeZoneID) {
        // getZone turns an unknown ID into an IllegalArgumentException.
        DateTimeZone zone = getZone(timeZoneID);
        DateTime dateTime = DateTime.now(zone);
        return dateTime.toString();
    }

    /**
     * format is a Joda pattern, so its letters follow Joda's rules rather than java.time's.
     */
    @JosfFunction(
            description = "Returns time in given format and with given params in the given timezone.",
            name = "${dateTimeZone(timeZoneID, format)}"
    )
    public String dateTimeZone(String timeZoneID, String format) {
        DateTimeZone zone = getZone(timeZoneID);
        DateTime dateTime = DateTime.now(zone);
        return dateTime.toString(format);
    }

    @JosfFunction(
            description = "Returns time in given format and with given params in the given timezone.",
            name = "${dateTimeZone(timeZoneID, format, modifiers)}"
    )
    public String dateTimeZone(String timeZoneID, String format, String modifiers) {
        DateTimeZone zone = getZone(timeZoneID);
        DateTime dateTime = DateTime.now(zone);
        // Modifiers are applied after the zone is set, so shifts are counted on that zone's clock.
        dateTime = applyModifiers(modifiers, dateTime);
        return dateTime.toString(format);
    }

    /**
     * Uses the JVM default zone and applies modifiers such as "+1M-2H" before formatting with the
     * caller's Joda pattern.
     */
    @JosfFunction(
            description = "Returns time in given format and with given params.",
            name = "${dateTime(format, modifier)}"
    )
    public String dateTime(String format, String modifiers) {
        DateTime dateTime = DateTime.now();
        dateTime = applyModifiers(modifiers, dateTime);

        return dateTime.toString(format);
    }

    @JosfFunction(
            description = "Returns time in given format.",
            name = "${dateTime(format)}"
    )
    public String dateTime(String format) {
        DateTime dateTime = DateTime.now();
        return dateTime.toString(format);
    }

    @JosfFunction(
            description = "Returns current time",
            name = "${dateTime()}"
    )
    public String dateTime() {
        // Reads FormatDate as a Joda pattern. The default is YYYY-MM-dd, where Joda's Y is year of
        // era.
        return DateTime.now().toString(Starter.config.getString("FormatDate", "YYYY-MM-dd"));
    }



    /**
     * Wraps Joda's lookup failure in an IllegalArgumentException whose message lists every ID
     * DateTimeZone reports as available, so the caller can pick a valid one.
     */
    private DateTimeZone getZone(String timeZoneID) {
        DateTimeZone zone;
        try {
            zone = DateTimeZone.forID(timeZoneID);
        } catch (Exception noSuchTimeZone) {
            throw new IllegalArgumentException(String.format(
                            "The given timeZoneID '%s' is unknown. Use any of these following: %s",
                            timeZoneID, DateTimeZone.getAvailableIDs().toString())
            );
        }
        return zone;
    }

    // Applies modifiers such as "+1d -2H" (sign, amount, unit) to the given date.
    private DateTime applyModifiers(String modifiers, DateTime date) {
        // Whitespace is stripped first so that "+1d -2H" and "+1d-2H" parse alike; the walk below
        // expects the tokens to sit back to back.
        modifiers = modifiers.replaceAll("[ \\t\\r\\n\\f]", "");

        // AtomicInteger acts as a mutable index that getAmount advances in place, so this loop and
        // the helper share one position.
        AtomicInteger i = new AtomicInteger(0);
        while (i.get() < modifiers.length()) {
            // The character at the index must be a sign. With "1d", getAmount would start on 'd',
            // read no digits, and parseInt("") would throw NumberFormatException.
            char plusMinus = modifiers.charAt(i.get());
            // Trace for "+1d-2H": index 0 holds '+', and getAmount reads '1' and stops on index 2
            // ('d'). After one day is added, the index moves to 3 ('-'); getAmount reads '2' and
            // stops on 'H', two hours are subtracted, and the index reaches 6, ending the loop. A
            // final token with no unit, like "+1", runs off the string and throws
            // StringIndexOutOfBoundsException.
            int amount = getAmount(modifiers, i);
            DurationFieldType unit = getChronoUnit(modifiers.charAt(i.get()));

            // A first character other than + or - changes nothing, but its amount and unit are
            // still consumed.
            switch (plusMinus) {
                case '+':
                    date = date.withFieldAdded(unit, amount);
                    break;
                case '-':
                    // Negating the amount turns the addition into a subtraction.
                    date = date.withFieldAdded(unit, amount *= -1);
                    break;
            }
            // Steps past the unit letter onto the next sign.
            i.incrementAndGet();
        }

        return date;
    }

    // Reads the digits following the current position; leaves the index on the first non-digit.
    private int getAmount(String params, AtomicInteger i) {
        // Pre-increments to skip the sign, so the first character read is the first digit.
        char c = params.charAt(i.incrementAndGet());

        StringBuilder amount = new StringBuilder();
        boolean keepTrying = true;
        while (keepTrying) {
            try {
                // parseInt on a one-character string serves as the digit test. A non-digit throws,
                // which ends the loop with the index left on that character.
                Integer.parseInt(String.valueOf(c));
                amount.append(c);
                c = params.charAt(i.incrementAndGet());
            } catch (NumberFormatException ignore) {
                keepTrying = false;
            }
        }
        // When no digits were read, parseInt("") throws NumberFormatException; an amount beyond
        // the int range throws as well.
        return Integer.parseInt(amount.toString());
    }

    /**
     * Maps a unit letter to a Joda duration field. Case matters for M (months) versus m (minutes),
     * while y and Y both mean years; any other letter throws IllegalArgumentException.
     */
    private DurationFieldType getChronoUnit(char c) {
        switch (c) {
            case 'y':
            case 'Y':
                return DurationFieldType.years();
            case 'M':
                return DurationFieldType.months();
            case 'd':
                return DurationFieldType.days();
            case 'H':
                return DurationFieldType.hours();
            case 'm':
                return DurationFieldType.minutes();
            case 's':
                return DurationFieldType.seconds();
            default:
                throw new IllegalArgumentException();
        }
    }


}
