/*
 * Generates a Belgian national register number from three parts: yyMMdd of a birth date, a
 * three-digit counter that is odd for male and even for female, and a two-digit mod-97 control
 * number. rrnGenerator takes an optional date and gender from its parameters. The counter and
 * control are appended in that order, because the control is computed over the first nine digits.
 */
package nl.sellavik.test.data.functions.testdata;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

import webApp.Starter;

/**
 * The Class RrnGeneratorFunctions.
 */
public class RrnGeneratorFunctions extends FunctionalTestData {

    public RrnGeneratorFunctions(TestContext ctx) {
        super(ctx);
    }

    public String rrnGenerator(String... params) {
        LocalDate date = LocalDate.now();
        boolean isMale = false;
        DateTimeFormatter dateFormatter;
        // With no parameters the date is today and the gender is female.
        if (params.length > 0) {
            try {
                String dateFormat = Starter.config.getString("FormatDate","d-M-yyyy");
                // The configured pattern is reduced to single d and M letters, so days and months
                // parse with or without a leading zero. A NullPointerException while reading the
                // configuration falls back to "d-M-yyyy".
                dateFormat = dateFormat.replace("dd", "d").replace("MM", "M");
                dateFormatter = DateTimeFormatter.ofPattern(dateFormat);
            } catch (NullPointerException e) {
                dateFormatter = DateTimeFormatter.ofPattern("d-M-yyyy");
            }
            // Each parameter is tried both as a date and as a gender. The last parsable date wins,
            // "m" in either case marks male, and any other value leaves the default female.
            for (String param : params) {
                if (validateDate(param, dateFormatter)) {
                    date = LocalDate.parse(param, dateFormatter);
                }
                if (param.trim().equalsIgnoreCase("m")) {
                    isMale = true;
                }
            }
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
        String rrn = date.format(formatter);
        rrn += getDayCounter(isMale);
        rrn += getControlNumber(rrn, date.getYear());
        return rrn;
    }

    @JosfFunction(description = "Returns a Belgian Rijksregisternummer that meets the criteria for a valid RRN-number.", name = "${RRN()}")
    public String rrn() {
        return rrnGenerator();
    }

    @JosfFunction(description = "Returns a Belgian Rijksregisternummer that meets the criteria for a valid RRN-number. With date of birth as parameter.", name = "${RRN(DD-MM-YYYY)}")
    public String rrn(String birthDate) {
        // "f" matches nothing in rrnGenerator, so this overload always produces a female number.
        return rrnGenerator(birthDate,"f");
    }

    @JosfFunction(description = "Returns a Belgian Rijksregisternummer that meets the criteria for a valid RRN-number. With date of birth and gender(f/m) as parameter.", name = "${RRN(DD-MM-YYYY, gender)}")
    public String rrn(String birthDate, String gender) {
        return rrnGenerator(birthDate, gender);
    }

    public static boolean validateDate(String dateString, DateTimeFormatter dateFormatter) {
        boolean hasDate = false;
        try {
            LocalDate.parse(dateString, dateFormatter);
            hasDate = true;
        } catch (DateTimeParseException ignored) {
        }
        return hasDate;
    }

    private String getDayCounter(boolean isMale) {
        int number = getRandomNumber();
        // Numbers from 1 to 998 are redrawn until their parity fits the gender, then left-padded
        // to three digits, so 42 becomes "042".
        while (isMale && number % 2 == 0) {
            number = getRandomNumber();
        }
        while (!isMale && number % 2 == 1) {
            number = getRandomNumber();
        }
        String orderNumber = String.valueOf(number);
        return ("000" + orderNumber).substring(orderNumber.length());
    }

    private String getControlNumber(String numString, int year) {
        long num = (Long.parseLong(numString));
        // For births from 2000 onward a leading 2 is added by adding 2000000000 to the nine-digit
        // number. Example: "900503042" has remainder 50, so the control is "47". A remainder of 0
        // gives 97.
        if (year >= 2000) {
            num = num + 2000000000;
        }
        String controlNumber = String.valueOf(97 - (num % 97));
        return ("00" + controlNumber).substring(controlNumber.length());
    }

    private int getRandomNumber() {
        // RandomizerFunctions.randomNumber excludes 999, and the call overwrites that class's
        // shared randomString.
        return Integer.parseInt(RandomizerFunctions.randomNumber("1", "999"));
    }
}
