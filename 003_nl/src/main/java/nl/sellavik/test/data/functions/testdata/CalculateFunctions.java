/*
 * Evaluates an arithmetic expression given as text and returns the result formatted with a
 * DecimalFormat pattern and a locale. The shorter calculate overloads fill in the default pattern
 * "0.##" and a null language tag. The full version normalises and checks the expression with
 * formatExpression, runs it in a GraalVM JavaScript context, parses the printed result as a double
 * and formats it with half-up rounding.
 */
package nl.sellavik.test.data.functions.testdata;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.utility.LocaleUtility;

import org.graalvm.polyglot.Context;

/**
 * The Class CalculateFunctions.
 */
public class CalculateFunctions extends FunctionalTestData {

    private final String DEFAULT_DECIMAL_FORMATPATTERN = "0.##";

    public CalculateFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns the outcome of the math expression with the default decimal pattern '" + DEFAULT_DECIMAL_FORMATPATTERN + "''.", name = "${calculate(mathExpression)}")
    public String calculate(String mathExpression) {
        return calculate(mathExpression, DEFAULT_DECIMAL_FORMATPATTERN);
    }

    @JosfFunction(
            description = "Returns the outcome of the math expression with the supplied decimal pattern \"'0' - digit if provided, 0 otherwise | '#' - digit if provided, nothing otherwise | ',' - indicate where to put the decimal separator | '.' - indicate where to put the grouping separator\"",
            name = "${calculate(mathExpression, decimalFormatPattern)}")
    public String calculate(String mathExpression, String decimalFormatPattern) {
        return calculate(mathExpression, decimalFormatPattern, null);
    }

    @JosfFunction(
            description = "Returns the outcome of the math expression with the supplied decimal pattern \"'0' - digit if provided, 0 otherwise | '#' - digit if provided, nothing otherwise | ',' - indicate where to put the decimal separator | '.' - indicate where to put the grouping separator\" decimal and thousand seperators based on given languageTag.",
            name = "${calculate(mathExpression, decimalFormatPattern, languageTag)}")
    public String calculate(String mathExpression, String decimalFormatPattern, String languageTag) {
        Locale locale = LocaleUtility.getLocaleByLanguageTag(languageTag);
        String expressionFormatted = formatExpression(mathExpression);
        // Evaluate the expression with the GraalVM JavaScript engine.
        String result = "";
        try {
            Context context = Context.create();
            result = context.eval("js", expressionFormatted).toString();
            // The separators come from the locale's symbols. With the default pattern, "10/3"
            // gives "3.33", or "3,33" under a locale whose decimal separator is a comma.
            DecimalFormat decimalFormat = new DecimalFormat(decimalFormatPattern, new DecimalFormatSymbols(locale));
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            Double outcomeDouble = Double.parseDouble(result);
            return decimalFormat.format(outcomeDouble);
        } catch (Exception e) {
            // Every failure inside the try becomes this same exception: evaluation, a result that
            // is not a number, or an invalid pattern. Errors from formatExpression are raised
            // before the try and keep their own message.
            throw new IllegalArgumentException("Not a valid mathExpression to calculate");
        }
    }

    private String formatExpression(String mathExpression) {
        // Detects comma-decimal notation: a digit, a comma and more digits, not followed by
        // another comma, digit or dot. For example "2,5*2" matches, but "1,234.5" does not and is
        // later rejected because of its comma.
        Pattern commaDecimalSeperatorPattern = Pattern.compile("\\d,\\d*((?!,)(?!\\d)(?!\\.))");
        Matcher commaDecimalSeperatorMatcher = commaDecimalSeperatorPattern.matcher(mathExpression);
       var expression = "";
        if (commaDecimalSeperatorMatcher.find()) {
            expression = mathExpression;
            // Dots are removed first as thousands separators, and only then do commas become
            // decimal points, so "1.000,5" turns into "1000.5". In the other order the new decimal
            // points would be deleted as well.
            expression = expression.replaceAll("\\.", "");
            expression = expression.replaceAll(",", ".");
        } else {
            expression = mathExpression;
        }
        // Only digits, the four operators, parentheses, dots and spaces pass, so letters and any
        // other characters are refused before evaluation. An empty string also matches.
        Pattern validExpressionPattern = Pattern.compile("^[0-9+\\-*\\/\\(\\). ]*$");
        Matcher matcher = validExpressionPattern.matcher(expression);
        if (matcher.find()) {
            return expression;
        } else {
            throw new IllegalArgumentException("Expression contains invalid characters");
        }
    }

}
