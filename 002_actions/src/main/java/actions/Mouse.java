package actions;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.action.web.WebObject;
import josf.object.strategy.WebObjectStrategy;
import josf.util.Logger;

import org.openqa.selenium.By;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

/**
 * Mouse action
 * 
 */
@JosfAction(name="Mouse",
		icon="mouse",
		description="Simulate mouse actions.",
		actionPack="Web browser actions",
		category="1. Common",
		version=2,
		actionId="web-mouse",
		subActions= {
				@JosfSubAction(name="Click", description="Simulates a left click on an element", 
						dataFieldOptions = @JosfDataFieldOptions(hidden=true),
						objectFieldOptions = @JosfObjectFieldOptions(label="Location strategy"),
						subActionId = "web-mouse-click"),
				@JosfSubAction(name="Select", description="Toggles checkboxes, selects dropdown values or enables radiobuttons", options={
							@JosfActionOption(name="Check on current state",	
									type=Boolean.class, 
									description="When enabled, this option checks if the element is already selected or not. "
											+ "If this corresponds to the given input, JOSF will trigger a warning for this action.", 
									initialValue = "false")}, 
						dataFieldOptions = @JosfDataFieldOptions(label="Value or state"),
						objectFieldOptions = @JosfObjectFieldOptions(label="Location strategy"),
						subActionId = "web-mouse-select"),
				@JosfSubAction(name="Double click", description="Simulates a double click on an element", 
						dataFieldOptions = @JosfDataFieldOptions(hidden=true),
						objectFieldOptions = @JosfObjectFieldOptions(label="Location strategy"),
						subActionId = "web-mouse-double-click"),
				@JosfSubAction(name="Hover", description="Hover over an element", 
						dataFieldOptions = @JosfDataFieldOptions(hidden=true),
						objectFieldOptions = @JosfObjectFieldOptions(label="Location strategy"),
						subActionId = "web-mouse-hover"),
				@JosfSubAction(name="Drag and drop", description="Drags one element to another element", 
						dataFieldOptions = @JosfDataFieldOptions(label="To location"),
						objectFieldOptions = @JosfObjectFieldOptions(label="From location"),
						subActionId = "web-mouse-drag-and-drop"),
				@JosfSubAction(name="Context/right click", description="Simulates a right click on an element", 
						dataFieldOptions = @JosfDataFieldOptions(hidden=true),
						objectFieldOptions = @JosfObjectFieldOptions(label="Location strategy"),
						subActionId = "web-mouse-context-right-click"),
				@JosfSubAction(name="Highlight", description="Highlights the given element for a set duration", 
						options= {
								@JosfActionOption(name="Color", 
										type = String.class, 
										description = "The highlight color that is used.", 
										initialValue = "yellow"),
								@JosfActionOption(name="Duration (ms)", 
											type = Integer.class, 
											description = "The element will be highlighted for this many milliseconds.", 
											initialValue = "200")
						},
						dataFieldOptions = @JosfDataFieldOptions(hidden=true),
						objectFieldOptions = @JosfObjectFieldOptions(label="Location strategy"),
						subActionId = "web-mouse-highlight")		
		},
	
	tags= {"click", "hover", "dropdown", "combobox", "radiobutton", "check", "checkbox", "uncheck", "drag", "drop"}
	)
public class Mouse extends WebAction {
	private Logger logger = Logger.getLogger("[Action] Mouse");

	/**
	 * Execute the action
	 * @return returns instance of this mouse action
	 */
	public Mouse execute() {
		Status resultStatus = Status.INFO;
		StringBuilder resultMessage = new StringBuilder();
		
		
		// The element is resolved before the switch, so every sub-action, including drag and drop
		// and highlight, needs the object field to locate an element.
		WebElement element = getObject().getWebElement();
		
		// Matching is case-insensitive on the sub-action id; any id not listed below falls through
		// to the default left click.
		switch(getSubActionId().toLowerCase()) {
			case "web-mouse-double-click":{
				new Actions(getAUT().getWebDriver())
					.doubleClick(element)
					.perform();
				resultMessage.append("Double clicked on the element");
				break;
			}
			case "web-mouse-hover":{
				new Actions(getAUT().getWebDriver())
					.moveToElement(element)
					.perform();
				resultMessage.append("Moved to the element");
				break;
			}
			case "web-mouse-drag-and-drop":
				resultStatus = subActionDragAndDrop(resultMessage);
				break;
			case "web-mouse-context-right-click":{
				new Actions(getAUT().getWebDriver())
					.contextClick(element)
					.build()
					.perform();
				resultMessage.append("Context/right clicked on the element");
				break;
			} case "web-mouse-select": {
				String tagName = element.getTagName();
				// The raw DOM attribute is read, so an input with no type attribute is neither a
				// radio nor a checkbox and ends in the error branch.
				String type = element.getDomAttribute("type");
				
				boolean isSelect = "select".equals(tagName);
				boolean isRadio = "input".equals(tagName) && "radio".equals(type);
				boolean isCheckbox = "input".equals(tagName) && "checkbox".equals(type);
				
				logger.info(String.format("<%s> object detected", tagName));
				
				if(isSelect) {
					resultStatus = subActionDropDown(resultMessage);
					break;
				} else if(isRadio) {
					resultStatus = subActionRadiobutton(resultMessage);
					break;
				} else if(isCheckbox) {
					resultStatus = subActionCheckbox(resultMessage);
					break;
				} else {
					resultStatus = Status.ERROR;
					resultMessage
						.append("Unable to perform the Select action on this type of element : `"+tagName+"`. "
								+ "This action works only for <select>, <input type=\"checkbox\"> and <input type=\"radio\"> elements. "
								+ "If you are not able to find the correct element, try the 'Click' action.");
					break;
				}
				
			}
			case "web-mouse-highlight":
				resultStatus = subActionHighlight(resultMessage);
				break;
		default:
		// The default label sits on the click case, so unknown ids are handled as a click.
		case "web-mouse-click": {
				try {
					getAUT().getWebDriverWait()
						.until(ExpectedConditions.elementToBeClickable(element))
						.click();
					resultMessage.append("Successfully clicked");
				} catch (WebDriverException wex) {
					// Any WebDriverException, including a wait timeout or an intercepted click,
					// falls back to a JavaScript click, which ignores overlays and visibility.
					getAUT().getJavascriptExecutor().executeScript("arguments[0].click();", element);
					resultMessage.append("Successfully clicked (by javascript execution)");
				}
				break;
			}
		}
		
		setResult(resultStatus, resultMessage.toString());
		return this;
	}

	/**
	 * Highlights the web element using JS for a given colour and duration
	 * @param resultMessage the response message
	 * @return the response status
	 */
	private Status subActionHighlight(StringBuilder resultMessage) {
		String highlightColor = getOption("Color", String.class);		
		// The computed background colour is captured before the change so it can be written back
		// after the highlight.
		String originalBackgroundColor = getObject().getWebElement().getCssValue("background-color");
		int highlightDuration = getOption("Duration (ms)", Integer.class);
		
		// Setting the whole style attribute replaces every inline style on the element, not only
		// the background, and the restore writes back only the background colour.
		String jsBackgroundColorChange = "arguments[0].setAttribute('style', 'background-color:%s')";
		Duration duration = Duration.ofMillis(highlightDuration);
		
		JavascriptExecutor js = getAUT().getJavascriptExecutor();
		js.executeScript(String.format(jsBackgroundColorChange, highlightColor), getObject().getWebElement());
		
		// Instead of waiting for 'duration' milliseconds we wait untill an 'untill'
		// instance is no longer before the 'now' instance.
		Instant now = Instant.now();
		Instant untill = now.plus(duration);
		
		// This busy-waits on the calling thread until the deadline passes; with the initial value
		// of 200 the loop spins for about 200 ms.
		while(now.isBefore(untill)) {
			now = Instant.now();
		}
		js.executeScript(String.format(jsBackgroundColorChange, originalBackgroundColor), getObject().getWebElement());
		
		resultMessage.append(String.format("Element highlighted for %d milliseconds, using the color %s", highlightDuration, highlightColor));
		return Status.INFO;
	}

	/**
	 * A drag-and-drop has a three step process and will always need a source element.
	 * The source element is identified by the object; the data field identifies the target,
	 * which needs to be one of the following two:
	 * 
	 * 1. The x and y offset for the release action
	 * 2. A location strategy for the target element
	 * 
	 * If the data or the object field is empty, an error is given and the action is failed.
	 * @param resultMessage The resultmessage, to add information to
	 * @return the result status
	 */
	private Status subActionDragAndDrop(StringBuilder resultMessage) {
		Status resultStatus = Status.INFO;
		
		Actions builder = new Actions(this.getAUT().getWebDriver());
		Action dragAndDropAction = null;
		
		// The empty-data check runs before the empty-object check, so with both empty only the
		// data message is reported.
		if("".equals(getData().toString())) {
			// Case 1: The data field is empty
			resultStatus = Status.ERROR;
			resultMessage.append("Please provide an object or an offset (x, y) in the data field");
		} else if ("".equals(getObject().getObjectStrategy().getLocation())) {
			// Case 2: Object field is empty
			resultStatus = Status.ERROR;
			resultMessage.append("Please provide an object to drag");
		} else {
			WebElement draggable = getObject().getWebElement();
			
			// The offset check strips whitespace and uses find, so "10, 20" or "10,-5" both count
			// as offsets; a negative x such as "-10,5" also matches, because find matches the
			// "10,5" inside it.
			String pattern = "(((\\d+),(\\d+))|((\\d+),-(\\d+)))"; 
			Pattern r = Pattern.compile(pattern);
			Matcher m = r.matcher(getData().toString().replaceAll("\\s", ""));

			if (m.find()) {
				// Case 3: an offset is given (x,y)
				String[] offset = getData().toString().split(",");
				int offsetX = Integer.parseInt(offset[0].trim());
				int offsetY = Integer.parseInt(offset[1].trim());

				// The 500 ms pauses around the move give pages that react to drag events time to
				// register the hold and the hover before release.
				dragAndDropAction = builder
						.clickAndHold(draggable)
						.pause(Duration.ofMillis(500))
						.moveByOffset(offsetX, offsetY)
						.pause(Duration.ofMillis(500))
						.release()
						.build();
				
			} else {
				// Case 4: a location for the target element is given (this is not checked)
				WebObjectStrategy droppable = getObject().getObjectStrategy();
				// The strategy of the source object is reused with its location replaced by the
				// data, so the target is located with the same strategy type as the source. The
				// same strategy object returned by getObjectStrategy is changed.
				droppable.setStrategyLocation(getData().toString());
				WebElement dropableObject = new WebObject(getAUT(), droppable, 0).getWebElement();
				dragAndDropAction = builder
						.clickAndHold(draggable)
						.pause(Duration.ofMillis(500))
						.moveToElement(dropableObject)
						.pause(Duration.ofMillis(500))
						.release(dropableObject)
						.build();			
				
			}
			// Both branches above assign the action, so in practice this reaches perform; the null
			// branch sets ERROR without a message.
			if (dragAndDropAction != null) {
				dragAndDropAction.perform();
			} else {
				resultStatus = Status.ERROR;
			}
			
		}

		return resultStatus;
	}

	/**
	 * Selects an option from the dropdown menu, with an optional state check
	 * Labels are the default
	 * 
	 * Additional prefixes that can be used in the data field: "label=", "id=", "value=", "index="
	 * ex: id=username
	 * 
	 * Note: labels that start with an equal sign (=) should use the label= prefix, 
	 * otherwise JOSF will interpret the start of your label as a custom prefix.
	 * @param resultMessage The result message to be added to the response.
	 * @return the response status
	 */
	private Status subActionDropDown(StringBuilder resultMessage) {
		Status resultStatus = Status.INFO;
		
		String testData = getData().toString();
		WebElement element = getObject().getWebElement();
		
		Select selectElement = new Select(element);
		
		// Patterns for finding type and value
		// E.g. 'value=Test'
		String typeValuePattern = "(.*?)=(.*)";
		// The lazy group splits at the first '=' only; "label=a=b" gives type "label" and data
		// "a=b". Data with no '=' keeps the default type "label".
		Pattern pattern = Pattern.compile(typeValuePattern);
		Matcher match = pattern.matcher(testData);

		// Checking if an option is already chosen
		boolean validateCurrentState = getOption("Check on current state", Boolean.class);
		// The selected labels are read before the prefix is stripped and before the click, so the
		// state check below compares against the state as found.
		List<String> currentSelectedOptions = selectElement.getAllSelectedOptions()
				.stream()
				.map(WebElement::getText)
				.collect(Collectors.toList());
		
		// Check if the option even exists
		List<String> allOptionsText = selectElement.getOptions()
				.stream()
				.map(WebElement::getText)
				.collect(Collectors.toList());
		
		List<String> allOptionsValue = selectElement.getOptions()
				.stream()
				.map(option -> option.getDomProperty("value"))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		
		// The default type that is used (can be overridden with the 'type=value' pattern)
		String type = "label";
		if(match.find()) {
			type = match.group(1);
			testData = match.group(2);
		}
		
		// We need to open the dropdown
		element.click();
		
		// This early check compares the stripped data with selected labels for every type, so a
		// value= or id= whose text equals a selected label also returns a warning. This return
		// skips the second click, so the dropdown is left open.
		if(validateCurrentState && currentSelectedOptions.contains(testData)) {
			// a duplicate, we do not add the option
			resultMessage.append("Option already selected");
			return Status.WARNING;
		}

		boolean optionFound = false;
		
		switch (type) {
		case "label":
			if(allOptionsText.contains(testData)) {
				selectElement.selectByVisibleText(testData);
				optionFound = true;
			}
			break;
		case "index":
			try {
				int requestedIndex = Integer.parseInt(testData);
				int selectedIndex = Integer.parseInt(selectElement.getFirstSelectedOption().getDomProperty("index"));
				
				if(validateCurrentState && (requestedIndex == selectedIndex)) {
					// a duplicate, we do not add the option
					resultMessage.append("Option already selected");
					return Status.WARNING;
				}
				
				// This keeps the index below the option count; with 3 options, indexes 0 to 2
				// pass. A negative index is not rejected here.
				if(requestedIndex+1 <= selectElement.getOptions().size()) {
					selectElement.selectByIndex(requestedIndex);
					optionFound = true;
				}
				
			} catch(NumberFormatException notANumber) {
				resultStatus = Status.ERROR;
				resultMessage.append("The given index `"+testData+"` should be a number");
			}
			break;
		case "value":
			if(allOptionsValue.contains(testData)) {
				selectElement.selectByValue(testData);
				optionFound = true;
			}
			break;
		// Any unknown prefix is used as an attribute name, so "name=x" matches the option whose
		// name attribute is x.
		default:
		case "id":
			List<WebElement> selectableOptions = selectElement.getOptions();
			int optionIndex = 0;
			for(WebElement option : selectableOptions) {
				if(testData.equals(option.getDomAttribute(type))) {
					selectElement.selectByIndex(optionIndex);
					optionFound = true;
					break;
				}
				optionIndex++;
			}
			break;
		}

		if(!optionFound) {
			resultStatus = Status.ERROR;
			// For values a and b this gives "value=a, value=b".
			String possibleValues = "value="+String.join(", value=", allOptionsValue);
			resultMessage.append("Option to select is not present. Possible options are: "+allOptionsText.toString()+", or use the option's value: "+possibleValues);
		}
		
		
		// And then we close the dropdown again
		try {
			// The second click closes the dropdown that was opened above; a failure here is only
			// logged, because the selection itself has already been done.
			element.click();
		} catch(WebDriverException objectNotfound) {
			logger.warn("Tried to close the select element, but element was not found.");
		}
	
		return resultStatus;
	}
	
	/**
	 * Selects the radiobutton whose value matches the test data
	 * @param resultMessage The resultmessage to be updated, if needed
	 * @return the response status
	 */
	private Status subActionRadiobutton(StringBuilder resultMessage) {
		boolean validateCurrentState = getOption("Check on current state", Boolean.class);
		String testData = getData().toString();
		
		Status resultStatus;
		
	    // Every element the strategy matches is treated as a candidate, and the value comparison
	    // ignores case.
	    Optional<WebElement> optionalRadioButton = Stream.of((WebElement[]) getObject().getWebElements().toArray(new WebElement[] {}))
	    		.filter(element -> testData.equalsIgnoreCase(element.getDomProperty("value"))).findFirst();

	    if(!optionalRadioButton.isPresent()) {
	    	// Radiobutton value not found.
			resultStatus = Status.ERROR;
			resultMessage.append(String.format("Unable to find a radiobutton with the value `%s`", testData));
			
			try {
			List<String> possibleValues = Stream.of((WebElement[]) getObject().getWebElements().toArray(new WebElement[] {}))
				    		.map(element -> element.getDomProperty("value"))
				    		.collect(Collectors.toList());
			if(!possibleValues.isEmpty()) {
				resultMessage.append("Possible values are: "+possibleValues);
			} else {
				resultMessage.append("This action only works for radiobuttons that have a value property. Try using the Click sub-action.");
			}
			} catch(WebDriverException notFound) {
				resultMessage.append("Unable to collect possible values");
			}
	    } else {
	    	// Radiobutton found, with the value. We'll need to interpret your state

	    	WebElement radioButton = optionalRadioButton.get();
	    	// An unselected radio is always clicked whatever the option; clicking a selected radio
	    	// is skipped only when the state check is on.
	    	if(validateCurrentState && radioButton.isSelected()) {
				// No action required!
				resultMessage.append("Checkbox already on");
				resultStatus = Status.WARNING;				
	    	} else {
	    		resultStatus = clickWithInterceptionMechanism(resultMessage, radioButton, true);
	    	}
	    }
		return resultStatus;
	}
	
	/**
	 * A checkbox has a limited number of options for states:
	 * on, true or 1 (for a cheked checkbox)
	 * off, false or 0 (for an unchecked checkbox)
	 * The checkbox is only clicked when its current state differs from the expected state.
	 * @param resultMessage The resultmessage to be updated, if needed
	 * @return the response status
	 */
	private Status subActionCheckbox(StringBuilder resultMessage) {
		Status resultStatus = Status.INFO;
		WebElement checkbox = getObject().getWebElement();

		String testData = getData().toString();
		boolean validateCurrentState = getOption("Check on current state", Boolean.class);
		
		//Check the data value, to see if the checkbox needs to be planned for action.
		try {
			// Invalid data throws IllegalArgumentException, which the catch below turns into an
			// ERROR result.
			boolean expectedState = mustEnableCheckbox(testData);
			
			// If we expect the checkbox to be 'enabled', we check if it is already enabled and sometimes even if checks need to be performed
			if(expectedState) {
				// Without the state check, an already correct checkbox is left alone and the
				// result stays INFO with an empty message.
				if(checkbox.isSelected()) {
					if(validateCurrentState) {
						// No action required!
						resultMessage.append("Checkbox already on");
						resultStatus = Status.WARNING;
					}
				} else {
					// Toggle the checkbox: we want to change the state
					resultStatus = clickWithInterceptionMechanism(resultMessage, checkbox, expectedState);
				}
			} else {
				if(checkbox.isSelected()) {
					// Toggle the checkbox off
					resultStatus = clickWithInterceptionMechanism(resultMessage, checkbox, expectedState);
				} else {
					if(validateCurrentState) {
						resultMessage.append("Checkbox already off");
						resultStatus = Status.WARNING;
					}
				}
			}
		} catch(IllegalArgumentException noGoodTestData) {
			resultStatus = Status.ERROR;
			resultMessage.append("Unknown value: "+testData+". Allowed values are: 'on, true or 1' or 'off, false or 0'");		
		}
		return resultStatus;
	}

	/**
	 * Clicks on a checkbox/radiobutton element. Watches for interceptions and looks for clickable alternatives.
	 * @param resultMessage A message that can be set to give more information to the tester
	 * @param checkbox The checkbox element to click
	 * @param expectToBeSelected The 'expected state'
	 * @return the response status
	 */
	private Status clickWithInterceptionMechanism(StringBuilder resultMessage, WebElement checkbox, boolean expectToBeSelected) {
		Status resultStatus;

		try {
			resultStatus = clickOnInputElement(resultMessage, checkbox, expectToBeSelected);
		} catch (ElementClickInterceptedException hidden) {
			// The click was intercepted; try the label that refers to this element instead
			String id = checkbox.getDomAttribute("id");
			// The label fallback needs the input's id, because the label is found through its for
			// attribute.
			if(id!=null && id.length()>0) {
				// The search goes up through every ancestor and down again, so it finds the first
				// label with a matching for attribute anywhere under the document. The id is put
				// inside single quotes, so an id holding a quote breaks the XPath.
				checkbox = checkbox.findElement(By.xpath(String.format("./ancestor::*//*[@for='%s']",id)));
				Point coordinates = checkbox.getLocation();
				// The page is scrolled by the label's page coordinates, measured from the
				// viewport, before the label is clicked, to move it into view. An interception on
				// this second click is not caught.
				Actions actions = new Actions(getAUT().getWebDriver())
					.scrollFromOrigin(WheelInput.ScrollOrigin.fromViewport(), coordinates.getX(), coordinates.getY());
				actions.perform();
				
				resultStatus = clickOnInputElement(resultMessage, checkbox, expectToBeSelected);	
			} else {
				resultStatus = Status.ERROR;
				resultMessage
				.append("Unable to perform the Select action on this type of element : `"+checkbox.getTagName()+"`. "
						+ "This action works only for <select>, <input type=\"checkbox\"> and <input type=\"radio\"> elements. "
						+ "If you are not able to find the correct element, try the 'Click' action.");
			}
		}

		return resultStatus;
	}

	/**
	 * Converts the test data to a boolean
	 * @param testData The testdata that needs to be assigned to a boolean
	 * @return a boolean representation of the test data
	 */
	private boolean mustEnableCheckbox(String testData) {
		// Matching ignores case, so "ON" and "True" are accepted; a value with surrounding spaces
		// is rejected.
		switch(testData.toLowerCase()) {
			case "1":
			case "on":
			case "true":
				return true;
			case "0":
			case "off":
			case "false":
				return false;
			default:
				throw new IllegalArgumentException();
		}
	}	
	
	/**
	 * Clicks on the checkbox or radiobutton and checks whether the expected state was reached.
	 * When the clicked element is a label, the element it refers to is checked instead.
	 * @param resultMessage The feedback message to be updated with
	 * @param webElement The web element to be clicked
	 * @param expectToBeSelected The expected state of the webelement
	 * @return The response status
	 */
	private Status clickOnInputElement(StringBuilder resultMessage, WebElement webElement, boolean expectToBeSelected) {
		//A click
		webElement.click();
		
		Status resultStatus;
		
		//Is this element now selected?
		if(expectToBeSelected == webElement.isSelected()) {			
			resultMessage.append("Selection performed");
			resultStatus = Status.INFO;
		} else {
			// It is not; if this element refers to an input element via 'for', check that element
			String forAttr = webElement.getDomAttribute("for");
			if(forAttr!=null && forAttr.length()>0) {
				// The input is looked up by id through the ancestors of the label, the reverse of
				// the label search above.
				WebElement radioButtonElement = webElement.findElement(By.xpath(String.format("./ancestor::*//*[@id='%s']", forAttr)));
				
				if (radioButtonElement.isSelected()) {
					resultMessage.append("Selection performed");
					resultStatus = Status.INFO;
				} else {
					resultMessage.append("Selection not performed");
					resultStatus = Status.ERROR;
				}
					
				
			} else {
				resultMessage.append("Selection not performed");
				resultStatus = Status.ERROR;
			}
		}
		return resultStatus;
	}

}
