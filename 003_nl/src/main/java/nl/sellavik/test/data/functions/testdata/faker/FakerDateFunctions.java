/*
 * Generates random dates through Faker and returns them as text in a caller-supplied
 * SimpleDateFormat pattern. Every public method follows the same path: build the pattern with
 * createDateFormat, convert the string arguments, ask a Faker from FakerUtility.createFaker for a
 * Date, then format it. Integers are converted with Integer.parseInt, units with TimeUnit.valueOf,
 * and dates with parseToDateByFormat using the same pattern. Because input is parsed and output
 * formatted with one pattern, a field the pattern lacks, such as the time in "yyyy-MM-dd", is
 * dropped both ways. The shorter future and past overloads only fill in defaults and delegate.
 */
package nl.sellavik.test.data.functions.testdata.faker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.FakerUtility;

public class FakerDateFunctions extends FunctionalTestData {

    /**
     * The context is only forwarded to FunctionalTestData.
     */
    public FakerDateFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns a date between given dates in supplied date format.", name = "${random.date.between(from, to, dateFormat)}")
    public String dateBetween(String from, String to, String format) {
        DateFormat dateFormat = createDateFormat(format);

        // Both bounds use the output pattern; from "2020-01-01", to "2020-12-31" with "yyyy-MM-dd"
        // parse to midnight of those days and give a result such as "2020-06-14".
        Date fromDate = parseToDateByFormat(from, format);
        Date toDate = parseToDateByFormat(to, format);

        // Faker picks a Date between the two parsed values; their order is not checked here.
        Date date = FakerUtility.createFaker(null).date().between(fromDate, toDate);
        return dateFormat.format(date);
    }

    // Faker.date().birthday()
    @JosfFunction(description = "Returns a date from 18 years and older in supplied date format.", name = "${random.date.birthDayAdult(dateFormat)}")
    public String birthDayAdult(String format) {
        DateFormat dateFormat = createDateFormat(format);

        // No ages are passed, so the age range is Faker's default for birthday() rather than one
        // set in this class.
        Date date = FakerUtility.createFaker(null).date().birthday();
        return dateFormat.format(date);
    }

    // Faker.date().birthday(min, max)
    @JosfFunction(description = "Returns a date based on given min and max age in supplied date format.", name = "${random.date.birthDay(minAge, maxAge, dateFormat)}")
    public String birthDay(String minAge, String maxAge, String format) {
        DateFormat dateFormat = createDateFormat(format);

        // Both ages must be plain integers: "18" passes, while "18.5" or "" makes Integer.parseInt
        // throw NumberFormatException, which is not wrapped.
        int minAgeInt = Integer.parseInt(minAge);
        int maxAgeInt = Integer.parseInt(maxAge);

        Date date = FakerUtility.createFaker(null).date().birthday(minAgeInt, maxAgeInt);
        return dateFormat.format(date);
    }

    @JosfFunction(description = "Returns a future date in the coming year in supplied date format.", name = "${random.date.future(dateFormat)}")
    public String dateFuture(String format) {
        // TimeUnit.DAYS.toString() yields "DAYS", the exact constant name the four-argument
        // overload later gives to TimeUnit.valueOf, so the default is at most 365 days ahead with
        // no minimum.
        return dateFuture("365", "0", TimeUnit.DAYS.toString(), format);
    }

    @JosfFunction(description = "Returns a future date in the given at most time unit(DAYS, HOURS, MINUTES, SECONDS) in supplied date format.", name = "${random.date.future(atMost, timeUnit, dateFormat)}")
    public String dateFuture(String atMost, String timeUnit, String format) {
        // The minimum defaults to "0", so only atMost bounds how far ahead the result falls.
        return dateFuture(atMost, "0", timeUnit, format);
    }

    @JosfFunction(description = "Returns a future date in the given at most time unit(DAYS, HOURS, MINUTES, SECONDS) with a minimum in supplied date format.", name = "${random.date.future(atMost, minimum, timeUnit, dateFormat)}")
    public String dateFuture(String atMost, String minimum, String timeUnit, String format) {
        DateFormat dateFormat = createDateFormat(format);

        int atMostInt = Integer.parseInt(atMost);
        int minimumInt = Integer.parseInt(minimum);
        // valueOf needs the exact constant name: "HOURS" works, while "hours" or "Hours" throws
        // IllegalArgumentException.
        TimeUnit timeUnitValue = TimeUnit.valueOf(timeUnit);

        Date date = FakerUtility.createFaker(null).date().future(atMostInt, minimumInt, timeUnitValue);
        return dateFormat.format(date);
    }

    @JosfFunction(description = "Returns a future date in the given at most time unit(DAYS, HOURS, MINUTES, SECONDS) relative to reference date in supplied date format.", name = "${random.date.futureRelative(atMost, timeUnit, referenceDate, dateFormat)}")
    public String dateFutureRelative(String atMost, String timeUnit, String referenceDate, String format) {
        DateFormat dateFormat = createDateFormat(format);

        int atMostInt = Integer.parseInt(atMost);
        TimeUnit timeUnitValue = TimeUnit.valueOf(timeUnit);
        Date dateReferenceDate = parseToDateByFormat(referenceDate, format);

        // The reference date goes through the same pattern, so with "yyyy-MM-dd" the offset is
        // counted from midnight of that day.
        Date date = FakerUtility.createFaker(null).date().future(atMostInt, timeUnitValue, dateReferenceDate);
        return dateFormat.format(date);
    }

    @JosfFunction(description = "Returns a past date in the last year in supplied date format.", name = "${random.date.past(dateFormat)}")
    public String datePast(String format) {
        // Mirrors dateFuture(format): "365", "0" and "DAYS" give a date up to a year back with no
        // minimum.
        return datePast("365", "0", TimeUnit.DAYS.toString(), format);
    }

    @JosfFunction(description = "Returns a past date in the given at most time unit(DAYS, HOURS, MINUTES, SECONDS) in supplied date format.", name = "${random.date.past(atMost, timeUnit, dateFormat)}")
    public String datePast(String atMost, String timeUnit, String format) {
        // The minimum defaults to "0", leaving atMost as the only limit on how far back the result
        // falls.
        return datePast(atMost, "0", timeUnit, format);
    }

    @JosfFunction(description = "Returns a past date in the given at most time unit(DAYS, HOURS, MINUTES, SECONDS) with a minimum in supplied date format.", name = "${random.date.past(atMost, minimum, timeUnit, dateFormat)}")
    public String datePast(String atMost, String minimum, String timeUnit, String format) {
        DateFormat dateFormat = createDateFormat(format);

        int atMostInt = Integer.parseInt(atMost);
        int minimumInt = Integer.parseInt(minimum);
        TimeUnit timeUnitValue = TimeUnit.valueOf(timeUnit);

        // Same conversions as the future variant; only the Faker call differs, asking for a past
        // date.
        Date date = FakerUtility.createFaker(null).date().past(atMostInt, minimumInt, timeUnitValue);
        return dateFormat.format(date);
    }

    @JosfFunction(description = "Returns a past date in the given at most time unit(DAYS, HOURS, MINUTES, SECONDS) relative to reference date in supplied date format.", name = "${random.date.pastRelative(atMost, timeUnit, referenceDate, dateFormat)}")
    public String datePastRelative(String atMost, String timeUnit, String referenceDate, String format) {
        DateFormat dateFormat = createDateFormat(format);

        int atMostInt = Integer.parseInt(atMost);
        TimeUnit timeUnitValue = TimeUnit.valueOf(timeUnit);
        Date dateReferenceDate = parseToDateByFormat(referenceDate, format);

        Date date = FakerUtility.createFaker(null).date().past(atMostInt, timeUnitValue, dateReferenceDate);
        return dateFormat.format(date);
    }

    /**
     * Returns the parsed Date or throws IllegalArgumentException naming both input and pattern.
     * SimpleDateFormat is lenient by default and parse reads from the start of the string, so a
     * value like month 13 rolls over and trailing text after a match is ignored instead of
     * failing.
     */
    private Date parseToDateByFormat(String dateString, String format) {
        DateFormat dateFormat = createDateFormat(format);
        Date date;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date '" + dateString + "' does not fit format '" + format + "'");
        }
        return date;
    }

    /**
     * The catch covers an invalid pattern (IllegalArgumentException) and a null one
     * (NullPointerException), turning either into one IllegalArgumentException that names the
     * pattern.
     */
    private DateFormat createDateFormat(String format) {
        DateFormat dateFormat;
        try {
            dateFormat = new SimpleDateFormat(format);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid dateFormat '" + format + "'");
        }
        return dateFormat;
    }
}
