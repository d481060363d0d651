/*
 * Simulates keyboard input on a web page element for three sub-actions: typing text, pressing
 * named special keys, and submitting a form. execute reads the target element and the interval
 * option, optionally empties the field first, then dispatches on the sub-action id to one private
 * helper. Each helper appends to a shared StringBuilder and returns a Status, which execute passes
 * to setResult. Any field clearing always happens before the typing or submit step. Delays between
 * keystrokes are busy-waits on the system clock rather than sleeps.
 */
package actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

/**
 * A keyboard action for simulating keyboard actions on a web application. 
 */

@JosfAction(
        name = "Keyboard",
        icon = "keyboard",
        description = "Simulate keyboard actions.",
        actionPack = "Web browser actions",
        category = "1. Common",
        actionId = "web-keyboard",
        subActions = 
                { 
                    @JosfSubAction(
                            name = "Type text",
                            subActionId = "web-keyboard-type-text",
                            description = "Type text in textboxes",
                            options = {
                                    @JosfActionOption(type = Boolean.class,description = "Clears the field before the typing starts", name = "Clear field",initialValue = "true"),
                                    @JosfActionOption(type = Integer.class,description = "If set, this many milliseconds will be between each keystroke",name = "Interval between keystrokes",initialValue = "1")
                            },
                            dataFieldOptions = @JosfDataFieldOptions(
                            		label = "Value"
                            		),
                            objectFieldOptions = @JosfObjectFieldOptions(
                            		label = "Location strategy"
                            		)
                    		),
                    @JosfSubAction(
                            name = "Type special key",
                            subActionId = "web-keyboard-type-special-key",
                            description = "Use special keys like, tab, enter or escape. "
                                    + "For valid keys refer to: https://help.josf.io/special-keys",
                            options = {
                                    @JosfActionOption(type = Boolean.class,description = "Clears the field before the typing starts", name = "Clear field",initialValue = "false"),
                                    @JosfActionOption(type = Integer.class,description = "If set, this many milliseconds will be between each keystroke",name = "Interval between keystrokes",initialValue = "1")
                            },
                            dataFieldOptions = @JosfDataFieldOptions(
                            		label = "Special key(s)"
                            		),
                            objectFieldOptions = @JosfObjectFieldOptions(
                            		label = "Location strategy"
                            		)
                    		),
                    @JosfSubAction(
                            name = "Submit",
                            subActionId = "web-keyboard-submit",
                            description = "Submits a form",
                            dataFieldOptions = @JosfDataFieldOptions(
                            		hidden = true
                            		)
                    		),
                }, 
        tags = 
                { "type", "sendKeys", "input" }, 
        version = 2)

public class Keyboard extends WebAction {

    // Appended to the error message when special-key names fail validation, so the user is pointed
    // to the list of accepted names.
    String urlOfPossibleKeys = "https://help.josf.io/special-keys";

    // Returns this after recording the result, so the outcome is read through the result set by
    // setResult rather than through a return value.
    @Override
    public Keyboard execute() {

        // Stays ERROR if the sub-action id matches none of the switch cases.
        Status resultStatus = Status.ERROR;
        StringBuilder resultMessage = new StringBuilder();
        WebElement element = getObject().getWebElement();
        // Shared by clearing and both typing helpers: a value above 0 selects the
        // keystroke-by-keystroke paths, and 0 or less selects the single-call paths.
        Integer interval = getOption("Interval between keystrokes", Integer.class);

        // Clearing runs before the sub-action dispatch, so it also precedes a submit.
        if (getOption("Clear field", Boolean.class)) {
            try {
                if (interval > 0){
                    // The current text length comes from the DOM "value" property, and a null
                    // property counts as length 0, so no backspaces are sent.
                    int currentLength = element.getDomProperty("value") != null ? element.getDomProperty("value").length() : 0;
                    // One backspace is sent per character, each followed by a wait; for the value
                    // "abc" with interval 1 that is three backspaces and at least 3 ms of waiting.
                    for (int i = 0; i < currentLength; i++){
                        element.sendKeys(Keys.BACK_SPACE);
                        // Spins until interval milliseconds have passed since this timestamp.
                        long currentTime = System.currentTimeMillis();
                        while (interval + currentTime > System.currentTimeMillis());
                    }
                    // Messages are appended without a separator, so this text runs straight into
                    // the sub-action's message.
                    resultMessage.append("Cleared field by deleting the value.");
                } else {
                    // With no interval the field is emptied in one WebDriver call instead of by
                    // keystrokes.
                    element.clear();
                    resultMessage.append("Cleared field.");
                }
            } catch (WebDriverException someError) {
                // A failed clear is only recorded in the message; the sub-action still runs, and
                // its own status decides the result.
                resultMessage.append("Unable to clear field");
            }
        }
        
        // Lower-casing makes the match case-insensitive, so the ids in the cases must be written
        // in lower case.
        switch (getSubActionId().toLowerCase()) {
            case "web-keyboard-submit"               -> resultStatus = subActionSubmit(resultMessage, element);
            // The ERROR status passed in is overwritten inside the helper on both of its branches.
            case "web-keyboard-type-special-key"     -> resultStatus = subActionTypeSpecialKey(resultStatus, resultMessage, interval);
            case "web-keyboard-type-text"            -> resultStatus = subActionTypeText(resultMessage, element, interval);
            // no default needed;
        }
        setResult(resultStatus, resultMessage.toString());
        return this;
    }

    /**
     * Type regular text in a text field.
     * @param resultMessage Message to display on completion.
     * @param element Element to type into.
     * @param interval Millisecond time interval between keystrokes.
     * @return Status
     */
    private Status subActionTypeText(StringBuilder resultMessage, WebElement element, Integer interval) {
        // For "abc" with interval 5, split("") yields "a", "b", "c", each sent after a wait of at
        // least 5 ms, so even the first character is delayed.
        String textToType = getData().toString();
        if (interval > 0) {
            Arrays.stream(textToType.split("")).forEach(ch -> {
                long currentTime = System.currentTimeMillis();
                while (interval + currentTime > System.currentTimeMillis());
                element.sendKeys(ch);
            });
            resultMessage.append("Successfully typed");
        } else {
            // Without an interval the whole string goes to the element in one call.
            element.sendKeys(textToType);
            resultMessage.append("Successfully typed");
        }
        // Returns INFO on both branches, because failures surface as exceptions rather than as a
        // status.
        return Status.INFO;
    }

    /**
     * Type a special key.
     * @param resultStatus Status of the type
     * @param resultMessage Message to display on completion.
     * @param interval Millisecond time interval between keystrokes.
     * @return Status
     */
    private Status subActionTypeSpecialKey(Status resultStatus, StringBuilder resultMessage, Integer interval) {
        // Tokens are separated by single spaces, so "TAB ENTER" gives two keys, while a double
        // space produces an empty token that later fails validation.
        String[] keysToPress = getData().toString().split(" ");
        // Every token is validated before any key is pressed, so one bad name means no key is sent
        // at all.
        List<String> invalidKeys = getInvalidSpecialKeys(keysToPress);
        // If no invalid keys were found, press each key in turn.
        if (invalidKeys.isEmpty()) {
            boolean initialElement = true;
            for (String keyToPress : keysToPress) {
                WebElement activeElement;
                // Enum lookup needs the exact constant name: "ENTER" resolves, but "enter" would
                // already have been reported as invalid.
                Keys key = Keys.valueOf(keyToPress);
                // The first key goes to the located object; each later key goes to whichever
                // element has focus then, so "TAB ENTER" presses ENTER on the element that TAB
                // moved focus to.
                if (initialElement){
                    activeElement = getObject().getWebElement();
                    initialElement = false;
                } else {
                    activeElement = getAUT().getWebDriver().switchTo().activeElement();
                }
                activeElement.sendKeys(key);
                // If an interval is set, wait for that gap before moving on.
                if (interval > 0){
                    long currentTime = System.currentTimeMillis();
                    while (interval + currentTime > System.currentTimeMillis());
                }
            }
            resultStatus = Status.INFO;
        } else {
            resultStatus = Status.ERROR;
            // The invalid tokens are listed in their input order, duplicates included.
            resultMessage.append("Invalid special keys found: "+ invalidKeys.toString() +
                    ". Refer to this list for valid keys: " + this.urlOfPossibleKeys);
        }
        return resultStatus;
    }

    /**
     * Subaction to submit a form.
     * @param resultMessage Message to output on completion.
     * @param element Element to look for form within.
     * @return Status of the subAction.
     */
    private Status subActionSubmit(StringBuilder resultMessage, WebElement element) {
        String tagName = element.getTagName();
        // The XPath looks for any form ancestor of the element, so an input nested at any depth
        // inside a form counts.
        boolean isInForm = !element.findElements(By.xpath("./ancestor::form")).isEmpty();
        // Submission is allowed on the form element itself or on any element inside one; anything
        // else yields ERROR without a WebDriver call.
        if ("form".equals(tagName) || isInForm) {
            element.submit();
            // The tag name in the message shows whether the form itself or a descendant was used.
            resultMessage.append("Submitted on element of type "+tagName);
            return Status.INFO; // Output success
        } else {
            resultMessage.append("The element was not a form or an element within a form.");
            return Status.ERROR; 
        }
    }

    /**
     * This method checks the strings passed into it for any non-Keys-fields. Keys identify special keys
     * like ENTER, BACKSPACE, etc.
     * @param keys Any amount of strings.
     * @return empty list if no invalid keys. List containing invalid keys if found.
     */
    private List<String> getInvalidSpecialKeys(String... keys) {
        List<String> invalidKeys = new ArrayList<>();
        // Each name is checked separately, so all invalid names are collected, not just the first
        // one found.
        for (String keyToPress : Arrays.asList(keys)) {
            try {
                // The returned constant is discarded, because only whether the lookup throws
                // matters here.
                Keys.valueOf(keyToPress);
            } catch (IllegalArgumentException noValidKeyFound) {
                invalidKeys.add(keyToPress);
            }
        }
        return invalidKeys;
    }
}
