/*
 * Waits in a web page, either for a fixed number of milliseconds or until an element, or a text in
 * it, is present or absent. execute sends the object sub-action to a text wait when the data field
 * is non-empty, and to a visibility wait otherwise. Both waits poll the element until a deadline
 * from getTimeout, with the "Not present" option reversing the expected outcome. Each wait appends
 * its progress to the shared message builder, and execute turns this into the final status.
 */
package actions;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;

@JosfAction(actionId = "web-wait", name = "Wait", icon = "timer", description = "Use explicit wait mechanisms to wait for objects or specific text to be present or not.", tags = {
        "wait",
        "pause" }, category = "1. Common", actionPack = "Web browser actions", subActions = {
                @JosfSubAction(name = "Timed pause", subActionId = "web-wait-timed-pause", description = "Waits for a specified time (in milliseconds)", dataFieldOptions = @JosfDataFieldOptions(label = "Milliseconds"), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)),
                @JosfSubAction(name = "Wait for object", subActionId = "web-wait-for-object", description = "Waits for an object to be present (or not), and when text in the data field is specified, waits for that text to be present", options = {
                        @JosfActionOption(name = "Not present", type = Boolean.class, initialValue = "false", description = "Invert the result"),
                        @JosfActionOption(name = "Custom timeout", type = Integer.class, initialValue = "0", description = "Apply a custom timeout (in milliseconds)"),
                        @JosfActionOption(name = "Contains", type = Boolean.class, initialValue = "false", description = "Verifies that the actual value contains the expected value"),
                }, dataFieldOptions = @JosfDataFieldOptions(label = "Expected value"), objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy")) }, version = 2)

public class Wait extends WebAction {

    public Wait() {
        super();
    }

    @Override
    public Wait execute() {
        // ERROR is the default, so an unknown sub-action id gives an error result with an empty
        // message.
        var resultStatus = Status.ERROR;
        var subAction = getSubActionId()
                .toLowerCase();
        var resultMessage = new StringBuilder();
        var hasData = !getData()
                .toString()
                .isEmpty();

        switch (subAction) {
            case "web-wait-timed-pause":
                resultStatus = subActionTimedPause(resultMessage);
                break;
            case "web-wait-for-object":
                if (hasData) {
                    resultStatus = waitForText(resultMessage);
                    break;
                }
                resultStatus = waitForObject(resultMessage);
                break;
            default:
                break;
        }
        setResult(resultStatus, resultMessage.toString());
        return this;
    }

    private Status waitForObject(StringBuilder resultMessage) {
        // A missing, stale or null element is taken as "not displayed", so it satisfies the wait
        // only when "Not present" is set.
        var objectNotPresent = getOption("Not present", Boolean.class);
        var expectation = !objectNotPresent;
        var expectationMet = false;
        var now = Instant.now();
        var untill = now.plus(Duration.ofMillis(getTimeout()));
        var retryCount = 0;

        // The deadline is checked before each attempt and the minimum timeout is 50 ms, so at
        // least one attempt runs; with the 10000 ms default and a 2-second pause, attempts start
        // at about 0, 2, 4, 6 and 8 seconds.
        while ((now.isBefore(untill)) && !expectationMet) {
            ++retryCount;
            try {
                boolean isDisplayed = getObject()
                        .getWebElement()
                        .isDisplayed();
                var message = isDisplayed ? "Object is displayed" : "Object is not displayed";

                // Displayed and expected must agree: with "Not present" set, expectation is false,
                // so a hidden element passes.
                if (isDisplayed == expectation) {
                    resultMessage.append("#" + retryCount + ": " + message + ", as expected.\r\n");
                    expectationMet = true;
                    break;
                }
                resultMessage.append("#" + retryCount + ": " + message + ", which was unexpected. Retrying...\r\n");
            } catch (NoSuchElementException | StaleElementReferenceException | NullPointerException notVisible) {
                if (objectNotPresent) {
                    resultMessage.append("#" + retryCount + ": Object is not displayed, as expected.\r\n");
                    expectationMet = true;
                    break;
                }
                resultMessage
                        .append("#" + retryCount + ": Object is not displayed, which was unexpected. Retrying...\r\n");
            }
            // An interrupt during the pause is printed and the loop goes on to the next deadline
            // check.
            try {
                Thread.sleep(Duration.ofSeconds(2).toMillis());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            now = Instant.now();
        }

        var messageNot = objectNotPresent ? "" : "not";
        if (!expectationMet) {
            resultMessage.append(String.format("Object was %s displayed within the timeout.", messageNot));
        }

        return expectationMet ? Status.INFO : Status.ERROR;
    }

    // A custom timeout of zero or less falls back to 10000 ms, and anything below 50 is raised to
    // 50: 0 gives 10000, 20 gives 50, 3000 gives 3000.
    private Integer getTimeout() {
        var customTimeout = getOption("Custom timeout", Integer.class);
        customTimeout = (customTimeout > 0) ? customTimeout : 10000;
        return (customTimeout > 50) ? customTimeout : 50;
    }

    private Status waitForText(StringBuilder resultMessage) {
        var expectationMet = false;
        var valueAttribute = "value";
        var expectation = getData().toString();
        // Not present reverses the comparison: the wait passes once the text no longer matches.
        var textNotPresent = getOption("Not present", Boolean.class);
        var now = Instant.now();
        var untill = now.plus(Duration.ofMillis(getTimeout()));
        var actual = (String) null;

        // Unlike waitForObject, this loop has no pause between reads; it re-reads the element
        // until the result matches or the deadline passes.
        while (now.isBefore(untill)) {

            try {
                var element = getObject()
                        .getWebElement();
                // Reads the live value property of input fields and of elements with a value
                // attribute, so typed input is seen here. Other elements are read by their text.
                var hasValue = element.getDomAttribute(valueAttribute) != null || List.of("input", "textarea").contains(element.getTagName());
                actual = hasValue ? element.getDomProperty(valueAttribute) : element.getText();
                // XOR with the "Not present" flag: a match passes normally, and a mismatch passes
                // when "Not present" is set.
                expectationMet = passesExpectation(expectation, actual) != textNotPresent;
                if (expectationMet) {
                    var message = (textNotPresent) ? "Text is not displayed" : "Text is displayed.";
                    resultMessage.append(message);
                    break;
                }
            } catch (NoSuchElementException | StaleElementReferenceException | NullPointerException notVisible) {
                if (textNotPresent) {
                    resultMessage.append("Text is not displayed");
                    expectationMet = true;
                    break;
                }
            }
            now = Instant.now();
        }
        // actual holds the last value read and stays null only if the element could never be read,
        // in which case no comparison is reported.
        if (actual != null) {
            resultMessage.append("Expectation: [" + expectation + "] Actual: [" + actual + "]");
        }

        return expectationMet ? Status.INFO : Status.ERROR;
    }

    // A null actual passes only for a null expectation; otherwise "Contains" selects a
    // case-sensitive substring test and its absence an exact equals.
    private boolean passesExpectation(String expectation, String actual) {
        var resultStatus = false;
        var useFuzzy = getOption("Contains", Boolean.class);
        if (actual == null) {
            resultStatus = (expectation == null);
        } else {
            if (useFuzzy) {
                resultStatus = actual.contains(expectation);
            } else {
                resultStatus = actual.equals(expectation);
            }
        }
        return resultStatus;
    }

    private Status subActionTimedPause(StringBuilder resultMessage) {
        try {
            // The data must be an integer number of milliseconds; text such as `2s` takes the
            // NumberFormatException path.
            var timeOut = Integer.parseInt(getData().toString());
            var duration = Duration.ofMillis(timeOut);
            var now = Instant.now();
            var untill = now.plus(duration);

            // The loop re-reads the clock until the deadline without sleeping; a zero or negative
            // value ends at once and still reports the number given.
            while ((now.isBefore(untill))) {
                now = Instant.now();
            }

            resultMessage.append(String.format("Waited %s milliseconds", timeOut));
            return Status.INFO;
        } catch (NumberFormatException nan) {
            resultMessage.append(String.format("The given data `%s` is not a number", getData()
                    .toString()));
            return Status.ERROR;
        }
    }
}
