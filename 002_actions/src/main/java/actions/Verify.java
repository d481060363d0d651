/*
 * Runs one verification step of a web test: it compares what the browser or the step's object
 * shows with the expected data and records PASS, FAIL or ERROR. The framework annotation declares
 * fifteen sub-actions and their boolean options, and execute picks a handler by the lowercased
 * sub-action id. The step's data is always the expectation. The actual value comes from one of
 * several places: a located element or element list, the driver's URL, title, alert or cookies, or
 * the text of the object strategy itself. Handlers report through a shared StringBuilder and a
 * returned Status, and most string checks go through passesExpectation, which reads the "Contains"
 * and "Ignore cases" options; after dispatch, any invert option swaps PASS and FAIL before
 * setResult stores the outcome.
 */
package actions;

import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

/**
 * Each subActionId here must match a case label in execute, and each option name must match the
 * literal passed to getOption, because options are looked up by name only. For Count, "At most"
 * and "At least" both start as true, which subActionCount treats as an exact match. The four
 * numeric sub-actions declare no options at all.
 */
@JosfAction(
    name = "Verify",
    icon = "done_all",
    version = 2,
    description = "Verify any part of your system, using this action.",
    actionPack = "Web browser actions",
    category = "1. Common",
    actionId = "web-verify",
    subActions = {
            @JosfSubAction(
                    name = "Text and value",
                    subActionId = "web-verify-text-and-value",
                    description = "Verifies texts and values of object",
                    options = {
                            @JosfActionOption(type = Boolean.class, description = "Invert the result", name = "Is not", initialValue = "false"),
                            @JosfActionOption(type = Boolean.class, description = "Make an case-insensitive verification", name = "Ignore cases", initialValue = "true"),
                            @JosfActionOption(type = Boolean.class, description = "Verifies that the actual value contains the expected value", name = "Contains", initialValue = "false")
                    },
                    dataFieldOptions = @JosfDataFieldOptions(
                            label = "Expected value"
                    ),
                    objectFieldOptions = @JosfObjectFieldOptions(
                            label = "Location strategy"
                    )
            ),
            @JosfSubAction(
                name = "Object presence",
                subActionId = "web-verify-object-presence",
                description = "Verifies if an object is present or not",
                options = @JosfActionOption(
                    type = Boolean.class, description = "Invert the result", name = "Not present", initialValue = "false"
                ),
                dataFieldOptions = @JosfDataFieldOptions(
                    hidden = true
                ),
                objectFieldOptions = @JosfObjectFieldOptions(
                        label = "Location strategy"
                )
            ),
            @JosfSubAction(
                name = "Interactable/Editable",
                subActionId = "web-verify-interactable-editable",
                description = "Verifies if an object can be touched",
                options = @JosfActionOption(
                    type = Boolean.class, description = "Invert the result", name = "Is not", initialValue = "false"
                ),
                dataFieldOptions = @JosfDataFieldOptions(
                    hidden = true
                ),
                objectFieldOptions = @JosfObjectFieldOptions(
                    label = "Location strategy"
                )
            ),
            @JosfSubAction(
                name = "Count",
                subActionId = "web-verify-count",
                description = "Verifies the amount of objects found",
                options = {
                    @JosfActionOption(type = Boolean.class, description = "Verifies that the number of found objects present," +
                            " do not surpass the given expectation", name = "At most", initialValue = "true"),
                    @JosfActionOption(type = Boolean.class, description = "Verifies that the number of found objects present," +
                            " is at least the given expectation", name = "At least", initialValue = "true"),
                    @JosfActionOption(type = Boolean.class, description = "Invert the result", name = "Is not", initialValue = "false"),
                },
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expected amount"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(
                    label = "Location strategy"
                )
            ),
            @JosfSubAction(
                name = "Attribute",
                subActionId = "web-verify-attribute",
                description = "Verifies the value of any attribute of a given object",
                options = {
                    @JosfActionOption(type = Boolean.class, description = "Invert the result", name = "Is not", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Make an case-insensitive verification", name = "Ignore cases", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Verifies that the actual value contains the expected value", name = "Contains", initialValue = "false")
                },
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Data"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(
                    label = "Location strategy"
                )
            ),
            @JosfSubAction(
                name = "Alert",
                subActionId = "web-verify-alert",
                description = "Verifies the value of a browser alert",
                options = {
                    @JosfActionOption(type = Boolean.class, description = "Invert the result", name = "Is not", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Make an case-insensitive verification", name = "Ignore cases", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Verifies that the actual value contains the expected value", name = "Contains", initialValue = "false")
                },
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expected value"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(hidden = true)
            ),
            @JosfSubAction(
                name = "Cookie",
                subActionId = "web-verify-cookie",
                description = "Verifies the value or presence of a cookie",
                options = {
                    @JosfActionOption(type = Boolean.class, description = "Ignores the value, but only verifies the presence of a cookie", name = "Verify presence only", initialValue = "true"),
                    @JosfActionOption(type = Boolean.class, description = "Invert the result", name = "Is not", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Make an case-insensitive verification", name = "Ignore cases", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Verifies that the actual value contains the expected value", name = "Contains", initialValue = "false")
                },
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Cookie data"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(hidden = true)
            ),
            @JosfSubAction(
                name = "Verify URL",
                subActionId = "web-verify-url",
                description = "Verifies the current URL to the given expectation",
                options = {
                    @JosfActionOption(type = Boolean.class, description = "Invert the result", name = "Is not", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Make an case-insensitive verification", name = "Ignore cases", initialValue = "true"),
                    @JosfActionOption(type = Boolean.class, description = "Verifies that the actual value contains the expected value", name = "Contains", initialValue = "false")
                },
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expected path"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(hidden = true)
            ),
            @JosfSubAction(
                name = "Verify Title",
                subActionId = "web-verify-title",
                description = "Verifies the current browser title to the given expectation",
                options = {
                    @JosfActionOption(type = Boolean.class, description = "Invert the result", name = "Is not", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Make an case-insensitive verification", name = "Ignore cases", initialValue = "true"),
                    @JosfActionOption(type = Boolean.class, description = "Verifies that the actual value contains the expected value", name = "Contains", initialValue = "false")
                },
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expected title"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(hidden = true)
            ),
            @JosfSubAction(
                name = "Is equal to",
                subActionId = "web-verify-is-equal-to",
                description = "Verifies the given expectation is equal to the given actual data.",
                options = {
                    @JosfActionOption(type = Boolean.class, description = "Invert the result", name = "Is not", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Make an case-insensitive verification", name = "Ignore cases", initialValue = "true")
                },
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expectation"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(label = "Actual")
            ),
            @JosfSubAction(
                name = "Contains",
                subActionId = "web-verify-contains",
                description = "Verifies if the given expectation is contained in the given actual data.",
                options = {
                    @JosfActionOption(type = Boolean.class, description = "Invert the result", name = "Does not", initialValue = "false"),
                    @JosfActionOption(type = Boolean.class, description = "Make an case-insensitive verification", name = "Ignore cases", initialValue = "true")
                },
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expectation"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(label = "Actual")
            ),
            @JosfSubAction(
                name = "Is greater than",
                subActionId = "web-verify-is-greater-than",
                description = "Verifies if given expectation is greater than the given actual data.",
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expectation"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(label = "Actual")
            ),
            @JosfSubAction(
                name = "Is greater than or equal to",
                subActionId = "web-verify-is-greater-than-or-equal-to",
                description = "Verifies if given expectation is greater or equal than the given actual data.",
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expectation"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(label = "Actual")
            ),
            @JosfSubAction(
                name = "Is less than",
                subActionId = "web-verify-is-less-than",
                description = "Verifies if given expectation is less than the given actual data.",
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expectation"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(label = "Actual")
            ),
            @JosfSubAction(
                name = "Is less than or equal to",
                subActionId = "web-verify-is-less-than-or-equal-to",
                description = "Verifies if given expectation is less or equal than the given actual data.",
                dataFieldOptions = @JosfDataFieldOptions(
                    label = "Expectation"
                ),
                objectFieldOptions = @JosfObjectFieldOptions(label = "Actual")
            )
    },
    tags = {"verify", "assert", "validate"}
)
public class Verify extends WebAction {

    // Reads the expectation once, lets exactly one switch branch fill resultStatus and
    // resultMessage, applies inversion, and stores the result. Handler exceptions that are not
    // caught inside the handlers leave execute without calling setResult. Examples are a
    // non-integer Count expectation or an unknown checkbox word.
    @Override
    public Verify execute() {
        // Every switch branch assigns this, so the initial INFO never reaches setResult.
        Status resultStatus = Status.INFO;
        StringBuilder resultMessage = new StringBuilder();
        // The same string serves every sub-action. Presence and Interactable ignore it, Cookie and
        // Attribute split it into name and value, and the numeric checks parse it.
        String expected = getData().toString();

        // Only the URL, title and comparison branches below write this; the other branches keep
        // their decision inside their helper.
        boolean passesExpectation = false;

        // The id is lowercased so a differently cased id still reaches its branch, while the
        // default branch reports the id as it was given.
        switch (getSubActionId().toLowerCase()) {
            case "web-verify-text-and-value" -> {
                resultStatus = subActionTextAndValue(expected, resultMessage);
            }
            case "web-verify-object-presence" -> {
                resultStatus = subActionObjectPresence(resultMessage);
            }
            case "web-verify-interactable-editable" -> {
                resultStatus = subActionInteractableEditable(resultMessage);
            }
            case "web-verify-count" -> {
                resultStatus = subActionCount(expected, resultMessage);
            }
            case "web-verify-attribute" -> {
                resultStatus = subActionAttribute(expected, resultMessage);
            }
            case "web-verify-alert" -> {
                resultStatus = subActionAlert(expected, resultMessage);
            }
            case "web-verify-cookie" -> {
                resultStatus = subActionCookie(expected, resultMessage);
            }
            case "web-verify-url" -> {
                String actual = getAUT().getWebDriver().getCurrentUrl();
                passesExpectation = passesExpectation(expected, actual);
                if (passesExpectation) {
                    resultStatus = Status.PASS;
                    resultMessage.append("Expectation: [" + expected + "] equals Actual: [" + actual + "]");
                } else {
                    resultStatus = Status.FAIL;
                    resultMessage.append("Expectation: [" + expected + "] does not equal Actual: [" + actual + "]");
                }
            }
            case "web-verify-title" -> {
                // Same rules as the URL branch, applied to the page title.
                String actual = getAUT().getWebDriver().getTitle();
                passesExpectation = passesExpectation(expected, actual);
                if (passesExpectation) {
                    resultStatus = Status.PASS;
                    resultMessage.append("Expectation: [" + expected + "] equals Actual: [" + actual + "]");

                } else {
                    resultStatus = Status.FAIL;
                    resultMessage.append("Expectation: [" + expected + "] does not equal Actual: [" + actual + "]");
                }
            }
            case "web-verify-is-equal-to" -> {
                // The actual value is the text of the object strategy itself, not the content of
                // any element it would locate; with no object it becomes the empty string.
                String actual = getActual();
                // Expected "Abc" against actual "abc" passes only when "Ignore cases" is on. With
                // Contains on, "b" also passes against "abc".
                passesExpectation = passesExpectation(expected, actual);
                if (passesExpectation) {
                    resultStatus = Status.PASS;
                    resultMessage.append("Expectation: [" + expected + "] equals Actual: [" + actual + "]");

                } else {
                    resultStatus = Status.FAIL;
                    resultMessage.append("Expectation: [" + expected + "] does not equal Actual: [" + actual + "]");
                }
            }
            case "web-verify-contains" -> {
                String actual = getActual();
                // Uses subActionContains rather than passesExpectation, so only "Ignore cases"
                // matters here and the "Contains" option is never read.
                passesExpectation = subActionContains(expected, actual);
                if (passesExpectation) {
                    resultStatus = Status.PASS;
                    resultMessage.append("Expectation: [" + expected + "] is contained in Actual: [" + actual + "]");

                } else {
                    resultStatus = Status.FAIL;
                    resultMessage.append("Expectation: [" + expected + "] is not contained in Actual: [" + actual + "]");
                }
            }
            case "web-verify-is-greater-than" -> {
                // The four numeric branches share one pattern: normalise a decimal comma, parse
                // both sides, compare expectation to actual, and turn any parse failure into
                // ERROR.
                String actual = getActual();
                try {
                    // Replacing "," with "." lets "7,5" parse as 7.5. A value that uses both, such
                    // as "1,000.5", becomes "1.000.5" and fails to parse. Both values are parsed
                    // inside the try, so a bad value on either side lands in the catch.
                    Double actualDouble = Double.parseDouble(actual.replace(",", "."));
                    Double expectedDouble = Double.parseDouble(expected.replace(",", "."));
                    // The expectation is the left operand: expected "10" and actual "7,5" give 10
                    // > 7.5, so PASS.
                    passesExpectation = subActionGreaterThan(expectedDouble, actualDouble);
                    if (passesExpectation) {
                        resultStatus = Status.PASS;
                        resultMessage.append("Expectation: [" + expected + "] is greater than Actual: [" + actual + "]");
                    } else {
                        resultStatus = Status.FAIL;
                        resultMessage.append("Expectation: [" + expected + "] is not greater than Actual: [" + actual + "]");
                    }
                } catch (NumberFormatException ignoreNaN) {
                    resultStatus = Status.ERROR;
                    resultMessage.append("The Expectation and Actual fields must contain a (floating) number");
                }
            }
            case "web-verify-is-greater-than-or-equal-to" -> {
                String actual = getActual();
                try {
                    Double actualDouble = Double.parseDouble(actual.replace(",", "."));
                    Double expectedDouble = Double.parseDouble(expected.replace(",", "."));
                    // Expected "5" and actual "5,0" give 5.0 >= 5.0, so PASS.
                    passesExpectation = subActionGreaterOrEqualThan(expectedDouble, actualDouble);
                    if (passesExpectation) {
                        resultStatus = Status.PASS;
                        resultMessage.append("Expectation: [" + expected + "] is greater than or equal to Actual: [" + actual + "]");
                    } else {
                        resultStatus = Status.FAIL;
                        resultMessage.append("Expectation: [" + expected + "] is less than Actual: [" + actual + "]");
                    }
                } catch (NumberFormatException ignoreNaN) {
                    resultStatus = Status.ERROR;
                    resultMessage.append("The Expectation and Actual fields must contain a (floating) number");
                }
            }
            case "web-verify-is-less-than" -> {
                String actual = getActual();
                try {
                    Double actualDouble = Double.parseDouble(actual.replace(",", "."));
                    Double expectedDouble = Double.parseDouble(expected.replace(",", "."));
                    // Expected "2" and actual "3" give 2 < 3, so PASS; the expectation again sits
                    // on the left.
                    passesExpectation = subActionLessThan(expectedDouble, actualDouble);
                    if (passesExpectation) {
                        resultStatus = Status.PASS;
                        resultMessage.append("Expectation: [" + expected + "] is less than Actual: [" + actual + "]");
                    } else {
                        resultStatus = Status.FAIL;
                        resultMessage.append("Expectation: [" + expected + "] is not less than Actual: [" + actual + "]");
                    }
                } catch (NumberFormatException ignoreNaN) {
                    resultStatus = Status.ERROR;
                    resultMessage.append("The Expectation and Actual fields must contain a (floating) number");
                }
            }
            case "web-verify-is-less-than-or-equal-to" -> {
                String actual = getActual();
                try {
                    Double actualDouble = Double.parseDouble(actual.replace(",", "."));
                    Double expectedDouble = Double.parseDouble(expected.replace(",", "."));
                    // Equal values pass here, unlike subActionLessThan: expected "4" and actual
                    // "4" give PASS.
                    passesExpectation = subActionLessOrEqual(expectedDouble, actualDouble);
                    if (passesExpectation) {
                        resultStatus = Status.PASS;
                        resultMessage.append("Expectation: [" + expected + "] is less than or equal to Actual: [" + actual + "]");
                    } else {
                        resultStatus = Status.FAIL;
                        resultMessage.append("Expectation: [" + expected + "] is not less than Actual: [" + actual + "]");
                    }
                } catch (NumberFormatException ignoreNaN) {
                    resultStatus = Status.ERROR;
                    resultMessage.append("The Expectation and Actual fields must contain a (floating) number");
                }
            }

            default -> {
                // Reached when the lowercased id matches none of the labels above; the result is
                // ERROR, which inversion does not flip.
                resultStatus = Status.ERROR;
                resultMessage.append("There was an error parsing this action. Unknown action " + getSubActionId());
            }
        }

        // Any of the inverting options swaps PASS and FAIL; other statuses stay as they are
        if (getOption("Not present", Boolean.class) || getOption("Is not", Boolean.class) || getOption("Does not", Boolean.class)) {
            // Only PASS and FAIL are swapped, but the " Inverted the result." note is appended
            // whenever an invert option is on, including after ERROR. For Object presence, "Not
            // present" turns an absent object's FAIL into PASS.
            if (resultStatus.equals(Status.PASS)) resultStatus = Status.FAIL;
            else if (resultStatus.equals(Status.FAIL)) resultStatus = Status.PASS;
            resultMessage.append(" Inverted the result.");
        }

        // The stored message is everything the branch and the inversion step appended, in that
        // order.
        setResult(resultStatus, resultMessage.toString());
        // Returns this instance, whose result has just been set through setResult.
        return this;
    }

    // Returns the text of the step's object strategy for the comparison sub-actions. A
    // NullPointerException raised while reading it, for example when no object is set, is turned
    // into the empty string, which the numeric branches then reject as not a number.
    private String getActual() {
        try {
            return getObject()
                    .getObjectStrategy()
                    .toString();
        } catch (NullPointerException empty) {
            return "";
        }
    }

    // Plain substring test via indexOf: with "Ignore cases" on, expected "world" is found in
    // actual "Hello World". An empty expectation is found in any actual, including an empty one.
    private boolean subActionContains(String expected, String actual) {
        final boolean ignoreCase = getOption("Ignore cases", Boolean.class);
        if (ignoreCase) {
            actual = actual.toLowerCase();
            expected = expected.toLowerCase();
        }
        return actual.indexOf(expected) > -1;
    }

    // In this and the next three helpers the expectation is the left operand, and the Double
    // values are unboxed before the comparison.
    private boolean subActionGreaterThan(Double expected, Double actual) {
        return expected > actual;
    }

    private boolean subActionGreaterOrEqualThan(Double expected, Double actual) {
        return expected >= actual;
    }

    private boolean subActionLessThan(Double expected, Double actual) {
        return expected < actual;
    }

    private boolean subActionLessOrEqual(Double expected, Double actual) {
        return expected <= actual;
    }

    // Has two modes chosen by "Verify presence only". In that mode the whole data string is the
    // cookie name. Otherwise the data must read name=value, and the value is compared with
    // passesExpectation.
    private Status subActionCookie(String testData, StringBuilder resultMessage) {
        Status resultStatus;
        if (getOption("Verify presence only", Boolean.class)) {
            String expectedCookieName = testData;
            // getCookieNamed returns null when the browser has no cookie of that name, which this
            // check maps to FAIL.
            Cookie cookie = getAUT().getWebDriver().manage().getCookieNamed(expectedCookieName);
            if (cookie == null) {
                resultStatus = Status.FAIL;
                resultMessage.append(String.format("The expected cookie '%s' is not present", expectedCookieName));
            } else {
                resultStatus = Status.PASS;
                resultMessage.append(String.format("The expected cookie '%s' is present", expectedCookieName));
            }
        } else {
            // The data is split at the first "=", so the value may itself contain "=" or be empty.
            // Data without "=" gives 1 part and ends in ERROR.
            String[] splittedTestdata = testData.split("=", 2);
            // Example: "session=abc" gives name "session" and expected value "abc". Unlike in
            // subActionAttribute, nothing is trimmed, so spaces around "=" become part of the name
            // and value.
            if (splittedTestdata.length == 2) {
                String cookieName = splittedTestdata[0];
                String expectedValue = splittedTestdata[1];
                Cookie cookie = getAUT().getWebDriver().manage().getCookieNamed(cookieName);
                if (cookie == null) {
                    resultStatus = Status.FAIL;
                    resultMessage.append(String.format("The expected cookie '%s' is not present", cookieName));
                } else {
                    // Only a present cookie reaches this point, so the compared value comes from
                    // the browser, while "Contains" and "Ignore cases" come from the step options.
                    String actualValue = cookie.getValue();
                    if (passesExpectation(expectedValue, actualValue)) {
                        resultStatus = Status.PASS;
                        resultMessage.append(String.format("The expected cookie's value '%s' is equal to the expected '%s'", actualValue, expectedValue));
                    } else {
                        resultStatus = Status.FAIL;
                        resultMessage.append("Expectation: [" + expectedValue + "] Actual: [" + actualValue + "]");
                    }
                }
            } else {
                resultStatus = Status.ERROR;
                resultMessage.append("Pass a cookie name and an expected value like cookie name=expected value.");
            }
        }
        return resultStatus;
    }

    // Waits for a browser alert, reads its text, closes it and compares the text with the
    // expectation. When no alert appears within the wait, the result is ERROR.
    private Status subActionAlert(String expected, StringBuilder resultMessage) {
        Status resultStatus = Status.INFO;
        try {
            // until throws TimeoutException once the wait's timeout passes without an alert, which
            // the catch below turns into ERROR.
            getAUT().getWebDriverWait().until(ExpectedConditions.alertIsPresent());
            Alert alert = getAUT().getWebDriver().switchTo().alert();
            String alertText = alert.getText();
            boolean ignoreCase = getOption("Ignore cases", Boolean.class);
            // Both sides are lowercased here and passesExpectation may lowercase them again;
            // lowercasing twice changes nothing.
            if (ignoreCase) {
                alertText = alertText.toLowerCase();
                expected = expected.toLowerCase();
            }
            // The alert is dismissed before the comparison, so it is closed whether the check
            // passes or fails.
            alert.dismiss();
            getAUT().getWebDriver().switchTo().defaultContent();
            // "Contains" still applies through passesExpectation: expected "saved" passes against
            // the alert text "Record saved" only with Contains on.
            resultStatus = passesExpectation(expected, alertText) ? Status.PASS : Status.FAIL;
        } catch (TimeoutException noAlertPresent) {
            resultStatus = Status.ERROR;
            resultMessage.append("No alert present");
        }
        return resultStatus;
    }

    // Parses "attribute=value" from the data, reads that DOM attribute of the located element and
    // compares it. A missing attribute gives FAIL, and the message lists the attributes the
    // element does have.
    private Status subActionAttribute(String expected, StringBuilder resultMessage) {
        // Split without a limit, so the data must contain exactly one "=": "id = main" gives "id"
        // and "main" after trimming. "href=a=b" gives three parts and "id=" gives one, because
        // trailing empty strings are dropped, so both end in ERROR.
        String[] splittedTestdata = expected.split("=");
        Status resultStatus;
        if (splittedTestdata.length == 2) {
            String attribute = splittedTestdata[0].trim();
            String expectedValue = splittedTestdata[1].trim();
            // getDomAttribute returns null when the element lacks the attribute, which selects the
            // listing branch below.
            String actualAttributeValue = getObject().getWebElement().getDomAttribute(attribute);
            if (actualAttributeValue != null) {
                boolean ignoreCase = getOption("Ignore cases", Boolean.class);
                if (ignoreCase) {
                    actualAttributeValue = actualAttributeValue.toLowerCase();
                    expectedValue = expectedValue.toLowerCase();
                }
                resultMessage.append("Expectation: [" + expectedValue + "] Actual: [" + actualAttributeValue + "]");
                // The message is built from the lowercased values when "Ignore cases" is on, so it
                // may differ in case from the page.
                resultStatus = passesExpectation(expectedValue, actualAttributeValue) ? Status.PASS : Status.FAIL;
            } else {
                // The script walks the element's attributes list and returns a name-to-value
                // object. Its toString output is placed in the message so the author can see the
                // real attribute names.
                String availableAttributesAndValues = getAUT().getJavascriptExecutor().executeScript(
                        "var items = {}; for (index = 0; index < arguments[0].attributes.length; ++index) { items[arguments[0].attributes[index].name] = arguments[0].attributes[index].value }; return items;",
                        getObject().getWebElement()
                ).toString();
                resultMessage.append(String.format("The attribute '%s' is not found. Here is a list of all available attributes and their values: %s",
                        attribute, availableAttributesAndValues));
                resultStatus = Status.FAIL;

            }
        } else {
            resultStatus = Status.ERROR;
            resultMessage.append("Pass an attribute and an expected value like id = identifier.");
        }
        return resultStatus;
    }

    // The data must parse as an int; otherwise parseInt throws NumberFormatException, which is not
    // caught here. The actual value is the number of elements the object strategy locates.
    private Status subActionCount(String expectedRaw, StringBuilder resultMessage) {
        Integer expected = Integer.parseInt(expectedRaw);
        int actual = getObject().getWebElements().size();
        boolean hasAtMostOption = getOption("At most", Boolean.class);
        boolean hasAtLeastOption = getOption("At least", Boolean.class);
        Status resultStatus;
        String matchType;
        // Example with expected 3 and 5 elements found: "At most" alone gives FAIL and "At least"
        // alone gives PASS. Both on or both off fall to the exact branch, which gives FAIL.
        if (hasAtMostOption && ! hasAtLeastOption) {
            resultStatus = actual <= expected ? Status.PASS : Status.FAIL;
            matchType = "to be at most";
        } else if (hasAtLeastOption && ! hasAtMostOption) {
            resultStatus = actual >= expected ? Status.PASS : Status.FAIL;
            matchType = "to be at least";
        } else {
            // actual is an int, so expected is unboxed and the two are compared as numbers, not as
            // Integer references.
            resultStatus = actual == expected ? Status.PASS : Status.FAIL;
            matchType = "to be exact";
        }
        resultMessage.append(String.format("Found object count: %d, expected object count %s: %d", actual, matchType, expected));
        return resultStatus;
    }

    // PASS only when all four checks hold: enabled, not read-only, not disabled and displayed. The
    // message lists all four flags whatever the outcome.
    private Status subActionInteractableEditable(StringBuilder resultMessage) {
        boolean isInteractable = false;
        WebElement element = getObject().getWebElement();
        boolean isEnabled = element.isEnabled();
        // The attribute value must be exactly the string "true" to count. Any other value, or
        // none, counts as not read-only, and the same rule applies to disabled below.
        boolean isReadOnly = "true".equals(element.getDomAttribute("readonly"));
        boolean isDisabled = "true".equals(element.getDomAttribute("disabled"));
        boolean isDisplayed = element.isDisplayed();
        isInteractable = isEnabled && !isReadOnly && !isDisabled && isDisplayed;
        resultMessage.append(String.format("is enabled: %b, is read only: %b, is disabled: %b. is displayed: %b",
                isEnabled,
                isReadOnly,
                isDisabled,
                isDisplayed));
        return isInteractable ? Status.PASS : Status.FAIL;
    }

    // An element that is located but hidden gives FAIL with no message. An element that is missing
    // or stale gives FAIL with "The object was not found". With "Not present" on, both cases
    // become PASS.
    private Status subActionObjectPresence(StringBuilder resultMessage) {
        try {
            return getObject().getWebElement().isDisplayed() ? Status.PASS : Status.FAIL;
        } catch (NoSuchElementException | StaleElementReferenceException e) {
            resultMessage.append("The object was not found");
            return Status.FAIL;
        }
    }

    // Picks the element's visible text or its value property as the actual value, depending on
    // which one exists and on the tag. It then compares that value with the expectation,
    // optionally ignoring case.
    private Status subActionTextAndValue(String expected, StringBuilder resultMessage) {
        String actual;
        WebElement element;
        // Without a location strategy the whole page body is verified
        if (null != getObject().getObjectStrategy()) {
            // With a strategy set, a failure to locate the element comes from getWebElement and is
            // not caught here.
            element = getObject().getWebElement();
        } else {
            element = getAUT().getWebDriver().findElement(By.tagName("body"));
        }
        // getText gives the rendered text and getDomProperty("value") the live value property.
        // Either may be null, and the two null checks below choose between them.
        String elementText = element.getText();
        String elementValue = element.getDomProperty("value");
        boolean hasText = (elementText != null);
        boolean hasValue = (elementValue != null);

        // If only one of text and value is non-null, that one is used. If both or neither are
        // non-null, the tag name below decides.
        if (hasText && ! hasValue) {
            actual = elementText;
        } else if (! hasText && hasValue) {
            actual = elementValue;
        } else {
            String tagName = element.getTagName();
            switch (tagName) {
                case "select" -> {
                    // For a select, the actual value is the visible text of the first selected
                    // option, not its value attribute.
                    Select selectElement = new Select(element);
                    actual = selectElement.getFirstSelectedOption().getText();
                }
                case "textarea", "input" -> {
                    // A checkbox is compared as a boolean. Data "ON" becomes expected "true", and
                    // an unticked box gives actual "false", so the result is FAIL.
                    if ("checkbox".equals(element.getDomAttribute("type"))) {
                        expected = Boolean.toString(checkboxMustBeOn(expected));
                        actual = Boolean.toString(element.isSelected());
                    } else {
                        // Other input and textarea elements use the value property, even when the
                        // element also has text.
                        actual = elementValue;
                    }
                }
                // Any other tag falls back to the element text, even when it also has a value
                // property.
                default -> actual = elementText;
            }
        }

        // Lowercasing here also changes the text shown in the message; passesExpectation then
        // lowercases again, with no further effect.
        final boolean ignoreCase = getOption("Ignore cases", Boolean.class);
        if (ignoreCase) {
            actual = actual.toLowerCase();
            expected = expected.toLowerCase();
        }
        resultMessage.append("Expectation: [" + expected + "] Actual: [" + actual + "]");
        return passesExpectation(expected, actual) ? Status.PASS : Status.FAIL;
    }

    // Maps checkbox data to the expected ticked state after lowercasing, so "TRUE", "On" and "1"
    // all mean ticked. Any other word, such as "yes", throws IllegalArgumentException, which
    // nothing in this class catches.
    private boolean checkboxMustBeOn(String testData) {
        return switch (testData.toLowerCase()) {
            case "1", "on", "true" -> true;
            case "0", "off", "false" -> false;
            default -> throw new IllegalArgumentException();
        };
    }

    // Shared string comparison for URL, title, equality, cookie, alert, attribute and text checks.
    // It reads "Ignore cases" to lowercase both sides and "Contains" to choose a substring test
    // over full equality.
    private boolean passesExpectation(String expectation, String actual) {
        boolean resultStatus = false;
        final boolean useFuzzy = getOption("Contains", Boolean.class);
        // A null actual passes only when the expectation is null too, so no lowercasing or
        // contains call is made on a null actual.
        if (actual == null) {
            resultStatus = expectation == null;
        } else {
            final boolean ignoreCase = getOption("Ignore cases", Boolean.class);
            if (ignoreCase) {
                actual = actual.toLowerCase();
                expectation = expectation.toLowerCase();
            }
            if (useFuzzy) {
                // With Contains on, expected "log" passes against actual "Login page" once both
                // are lowercased.
                resultStatus = actual.contains(expectation);
            } else {
                resultStatus = actual.equals(expectation);
            }
        }
        return resultStatus;
    }


}
