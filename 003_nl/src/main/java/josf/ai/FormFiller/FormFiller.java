/*
 * Scans the current page of the application under test for displayed, enabled form and text
 * elements and turns each one into a generated web test step. The element filter comes from the
 * configured features, and the location strategies from the configured preference list. For each
 * found element, scan picks the location with the fewest matches, with ties going to the preferred
 * kind. getStep then maps the element's tag and input type to a click, type, select, upload or
 * verify step, and each non-null step is appended to a shared list. Callers use init first, then
 * one or more scan calls (steps accumulate across calls), then build to read the list.
 */
package josf.ai.FormFiller;

import com.github.curiousoddman.rgxgen.RgxGen;
import com.github.curiousoddman.rgxgen.config.RgxGenOption;
import com.github.curiousoddman.rgxgen.config.RgxGenProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.action.web.WebAUT;
import josf.action.web.WebObject;
import josf.locators.XPathLocator;
import josf.model.testStep.TestData;
import josf.model.testStep.TestObject;
import josf.model.testStep.TestStep;
import josf.model.testStep.actionTypes.WebStep;
import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.ObjectStrategy;
import josf.object.strategy.ObjectStrategyParser;
import josf.object.strategy.WebObjectStrategy;
import josf.packs.ActionPack;
import josf.test.TestContext;
import josf.util.Logger;

import nl.sellavik.models.webelements.WebElementLocation;
import nl.sellavik.models.webelements.WebElementLocationStrategy;
import nl.sellavik.receivePorts.VersionRoutes;
import nl.sellavik.receivePorts.WebElementRoutes;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * Autonomously scans page elements and creates test steps
 */
public class FormFiller {
	
	private Logger logger = Logger.getLogger("FormFiller");
	
	/**
	 * Browser session taken from the test context; getElement and the datalist lookup use it to
	 * resolve live elements while steps are being built.
	 */
	private WebAUT myAut;
	/**
	 * Grows with every scan call and is never cleared; build hands out this same list.
	 */
	private List<TestStep> testSteps = new ArrayList<TestStep>();
	/**
	 * Passed to WebElementRoutes.scan so the page scan runs against this context's session.
	 */
	private TestContext testContext;

	/**
	 * Instances come only from init, which fills both the session and the context before any scan.
	 */
	private FormFiller() {}
	
	
	public static FormFiller init(TestContext testContext) {
		FormFiller formFiller = new FormFiller();
		formFiller.myAut = testContext.getWebAUT();
		formFiller.testContext = testContext;
		return formFiller;
	}
	
	/**
	 * Runs the page scan, ranks each element's locations, and appends one step per element that
	 * getStep accepts; returns this so build can be chained.
	 */
	public FormFiller scan(FormFillerConfiguration config) {
		
		// Every registered object strategy class; each is expected to carry a JosfObjectStrategy
		// annotation, whose by() name the filter below reads.
		List<Class<ObjectStrategy>> objectStrategies = ActionPack.getObjectStrategyClasses();
		
		// A null or empty list means every registered object strategy is used.
		List<Class<ObjectStrategy>> objectStrategiesFiltered = config.prefferedLocationSortOrder != null && config.prefferedLocationSortOrder.size() > 0  ? objectStrategies.stream().filter(o -> (config.prefferedLocationSortOrder.indexOf(o.getAnnotation(JosfObjectStrategy.class).by()) > -1)).toList() : objectStrategies;
		
		// XPath limiting the scan to the element kinds enabled by the configuration's features.
		XPathLocator xpathLocator = getLocationStrategy(config);
		
		// Only elements reported as both displayed and enabled are kept, so hidden or disabled
		// controls never produce steps.
		List<WebElementLocation> webElements = 
		WebElementRoutes.scan(objectStrategiesFiltered, testContext, false, xpathLocator, false, false).webElementList.stream().filter(e -> {
			return e.isDisplayed && e.isEnabled;
		}).toList();
		
		
		// One parser is shared by all elements of this scan.
		ObjectStrategyParser objectStrategyParser = new ObjectStrategyParser();

		// Any exception inside the body is swallowed, so a failing element yields no step and the
		// loop moves on to the next one.
		webElements.stream().forEach(webElement -> {
			
			try {
				// The default order is written back into the caller's configuration, so it stays
				// in effect for later scans. The strategy filter above has already run, so for
				// this first call every strategy was still used.
				if (config.prefferedLocationSortOrder == null) {
					config.prefferedLocationSortOrder = Arrays.asList("name" , "partialID", "id");
				}
				List<String> mySortOrder = new ArrayList<String>(config.prefferedLocationSortOrder); // copy, the configured list may be fixed-size
					// Appends each location kind not in the preferred list, in the order met, so
					// every location's index is at least 0 and the sort below can rank all of
					// them.
					webElement.webElementLocations.stream().map(e -> e.by).toList().forEach(by -> {
					if (mySortOrder.indexOf(by) < 0) mySortOrder.add(by);
				});
				// Orders locations by their position in mySortOrder. With the default order, a
				// name location comes before an id location, and appended kinds come last.
				webElement.webElementLocations.sort((a,b) -> {
					return mySortOrder.indexOf(a.by) < mySortOrder.indexOf(b.by) ? -1 : 1;
				});
				// Collections.min keeps the first of equal minima, so ties go to the most
				// preferred kind. For example, name found 1 time, id found 1 time and xpath found
				// 3 times picks name. An element with no locations throws here and is skipped by
				// the catch.
				WebElementLocationStrategy mostUnique = Collections.min(webElement.webElementLocations, Comparator.comparing(e -> e.numberOfFoundElements));
	
				// Builds a "by=location" string such as "id=email" and parses it back into a
				// strategy; a result that is not a WebObjectStrategy fails the cast and drops the
				// element.
				WebObjectStrategy objectStrategy = (WebObjectStrategy) objectStrategyParser.parse(mostUnique.by + "=" + mostUnique.location);
					
				TestStep step = null;
				step = getStep(webElement, objectStrategy);
				// Tags that getStep maps to null add nothing.
				if (step != null) this.testSteps.add(step);
			}
			catch(Exception e) {}
		});
		
		
		
		return this;
		
	}

	
	/**
	 * Resolves a strategy into the live element through WebObject, with a third argument of 0, so
	 * that getStep can read DOM attributes and properties. It queries the browser on every call.
	 */
	private WebElement getElement(WebObjectStrategy webObjectStrategy){
		WebObject webObject = new WebObject(myAut,webObjectStrategy,0);
		return webObject.getWebElement();
	}
	
	/**
	 * Find appropriate test step for web element
	 */
	public TestStep getStep(WebElementLocation webElementLocation, WebObjectStrategy objectStrategy) {
		// The lowercased tag picks the step kind. Text-bearing tags become a verify step whose
		// test data is the element's text, interactive tags become click, type, select or upload
		// steps, and all other tags give null. The label fills the step descriptions of
		// interactive tags.
		String tagName = webElementLocation.tagName;
		String type = webElementLocation.type;
		String documentText = webElementLocation.label;
		
		// Without a tag no case can match, so the element is skipped.
		if (tagName == null) return null;
		
		switch(tagName.toLowerCase()) {
		case "a":
			// Links become a plain click described by their label, with no test data.
			return newWebStep("Click on " + documentText, "web-mouse", "web-mouse-click", objectStrategy);
		
		case "abbr":
			// Every verify case shares this form: the description names the tag, for example
			// "Verify h1", and the element's scanned text is the expected value.
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "acronym":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "address":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "area":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "article":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "aside":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "audio":
			return null;
		case "b":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "base":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "bdi":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "bdo":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "big":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "blockquote":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "body":
			return null;
		case "br":
			return null;

		case "button":
			// A button without a type is treated as a plain button.
			type = type == null ? "button" : type;
			
			
			// Matching is case-sensitive here, unlike the input switch. A type outside these three
			// keeps the bare label, so "submit" with label "Send" gives "Submit on Send", while
			// "menu" gives just "Send".
			switch(type) {
				case "submit" -> {
					documentText = "Submit on " + documentText;
				}
				case "button" -> {
					documentText = "Click on " + documentText;
				}
				case "reset" -> {
					documentText = "Reset form " + documentText;
				}
			}
			
			return newWebStep(documentText, "web-mouse", "web-mouse-click", objectStrategy);
		case "canvas":
			return null;
		case "caption":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "center":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "cite":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "code":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "col":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "colgroup":
			return null;
		case "content":
			return null;
		case "data":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "datalist":
			return null;
		case "dd":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "del":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "details":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "dfn":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "dialog":
			return null;
		case "dir":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "div":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "dl":
			return null;
		case "dt":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "em":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "embed":
			return null;
		case "fieldset":
			return null;
		case "figcaption":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "figure":
			return null;
		case "footer":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "form":
			return null;
		case "h1":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "h2":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "h3":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "h4":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "h5":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "h6":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "head":
			return null;
		case "header":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "hgroup":
			return null;
		case "hr":
			return null;
		case "html":
			return null;
		case "i":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "iframe":
			return null;
		case "img":
			return null;
		case "input":
			// An input without a type is handled as a text field.
			type = type == null ? "text" : type;
			
			// Every branch of this inner switch returns, so control never falls through into the
			// "ins" case below.
			switch(type.toLowerCase()) {
			case "text": 
				// Placeholder expression that is stored as the test data exactly as written.
				String value = "${random.name()}";
				String listAttribute = getElement(objectStrategy).getDomAttribute("list");
				// When the input names a datalist, the value of that list's first option replaces
				// the placeholder. A missing list or one with no options throws into the empty
				// catch, which keeps the placeholder.
				if (listAttribute != null && listAttribute.length() != 0) {
					// use the first option of the linked datalist
					try {
						WebElement datalistElement = myAut.getWebDriver().findElement(By.id(listAttribute));
						WebElement firstOption = datalistElement.findElements(By.tagName("option")).get(0);
						String firstOptionValue = firstOption.getDomAttribute("value");
						value = firstOptionValue;
					}
					catch(Exception e) {}
				}
	
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, value);
			
			
			case "password":
				// The true flag makes the test data type "password" instead of "text".
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text",  objectStrategy, "${random.name()}", true);
			case "button":
				// The description uses the tag name, so it always reads "Click on input" rather
				// than showing the label.
				return newWebStep("Click on " + tagName, "web-mouse", "web-mouse-click", objectStrategy);
			case "checkbox":
				
				// A click toggles the checkbox; no test data is stored.
				return newWebStep("Select " + documentText, "web-mouse", "web-mouse-click", objectStrategy);
			case "color":
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, "#000000");
			case "date":
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, "${dateTimeZone(UTC)}");
			case "datetime-local":
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, "${dateTimeZone(UTC)}");
			case "email":
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, "${random.internet.emailAddress(en)}");
			case "file":
				// Upload steps carry empty data with the data type "file" and use the browser
				// action instead of the keyboard.
				return newWebStep("Upload file for " + documentText, "web-browser", "web-upload-file", objectStrategy, "", "file");
			case "hidden":
				return null;
			case "image":
				return null;
			
			case "month":
				// The field's min property, when present, is used as the value so that it lies
				// inside the allowed range; otherwise a year-month placeholder is used. Number,
				// time and week follow the same pattern with their own fallbacks.
				String monthValue = getElement(objectStrategy).getDomProperty("min");
				if (monthValue == null || monthValue.length() == 0) {
					monthValue = "${dateTimeZone(UTC, YYYY-MM)}";
				}
	
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, monthValue);
			case "number": 
				String numberValue = getElement(objectStrategy).getDomProperty("min");
				if (numberValue == null || numberValue.length() == 0) {
					numberValue = "${random.number()}";
				}
	
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, numberValue);
			case "radio":
				// The radio's own value property becomes the choice to select.
				String radioValue = getElement(objectStrategy).getDomProperty("value");
				return newWebStep("Select choice for " + documentText, "web-mouse", "web-mouse-select",objectStrategy, radioValue);
			case "range":
				return null;
			case "reset":
				return newWebStep("Click on " + documentText, "web-mouse", "web-mouse-click",objectStrategy);
			case "search":
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, "${random.name()}");
			case "submit":
				return newWebStep("Submit " + documentText, "web-mouse", "web-mouse-click",objectStrategy);
			case "tel":
				// Fallback used when the field declares no pattern.
				String telephone = "06-12345678";
				String patternAttribute = getElement(objectStrategy).getDomProperty("pattern");
				// With a pattern, RgxGen produces a random string that matches it. For example, a
				// pattern of [0-9]{3} yields three random digits.
				if (patternAttribute != null && patternAttribute.length() > 0) {
					RgxGenProperties properties = new RgxGenProperties();
					RgxGenOption.INFINITE_PATTERN_REPETITION.setInProperties(properties, 10); // Limit repeat count of unbounded quantifiers
					RgxGen rgxGen = RgxGen.parse(properties, patternAttribute);
					String randomString = rgxGen.generate();
					telephone = randomString;
				}
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, telephone);
			case "time":
				String timeValue = getElement(objectStrategy).getDomProperty("min");
				if (timeValue == null || timeValue.length() == 0) {
					timeValue = "09:26";
				}
	
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, timeValue);
			case "url":
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, "${random.internet.url(en)}");
			case "week":
				String weekValue = getElement(objectStrategy).getDomProperty("min");
				if (weekValue == null || weekValue.length() == 0) {
					weekValue = "2025-W07";
				}
	
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, weekValue);
			// Input types not listed here are typed into as if they were text, using a random-name
			// placeholder.
			default:
				return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, "${random.name()}");
			}
		case "ins":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "kbd":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "label":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "legend":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "li":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "link":
			return null ;
		case "main":
			return null;
		case "map":
			return null ;
		case "mark":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "meta":
			return null;
		case "meter":
			return null;
		case "nav":
			return null;
		case "noscript":
			return null;
		case "object":
			return null;
		case "ol":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "optgroup":
			return null;
		case "option":
			return null;
		case "output":
			return null;
		case "p":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "picture":
			return null;
		case "pre":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "progress":
			return null;
		case "q":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "rb":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "rp":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "rt":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "rtc":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "ruby":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "s":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "samp":
			return null;
		case "script":
			return null;
		case "section":
			return null;

			
		case "select":
			// use the text of the first option as test data
			Select selectElement = new Select(getElement(objectStrategy));
			List<WebElement> options = selectElement.getOptions();
			
			// Collects the text of every option, although only the first is used.
			List<String> allText = Stream.of(options.toArray(new WebElement[0])).map(e -> e.getText()).collect(Collectors.toList());
			
			// A select with no options throws on get(0), and scan's catch then skips it. The false
			// flag stores the choice with the test data type "text".
			return newWebStep("Select choice for " + documentText, "web-mouse", "web-mouse-select", objectStrategy, allText.get(0), false);
			
		case "small":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "source":
			return null;
		case "span":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "strike":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "strong":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "style":
			return null;
		case "sub":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "summary":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "sup":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "table":
			return null;
		case "tbody":
			return null;
		case "td":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "template":
			return null;
		case "textarea":
			// Textareas get the same random-name placeholder as plain text inputs.
			return newWebStep("Type text in " + documentText, "web-keyboard", "web-keyboard-type-text", objectStrategy, "${random.name()}");
		case "tfoot":
			return null;
		case "th":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "thead":
			return null;
		case "time":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "title":
			return null;
		case "tr":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "track":
			return null;
		case "u":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "ul":
			return null;
		case "var":
			return newWebStep("Verify " + tagName, "web-verify", "web-verify-text-and-value", objectStrategy, webElementLocation.text);
		case "video":
			return null;
		case "wbr":
			return null;
		
		// Tags not listed here produce no step.
		default:
			return null;
		}
		
	}

	
	private XPathLocator getLocationStrategy(FormFillerConfiguration config) {
		XPathLocator xpathLocator = new XPathLocator();
		
		List<String> xpathQuery = new ArrayList<String>();
		
		// Besides typing fields, this feature also admits button, hidden, image and range inputs.
		// getStep returns null for hidden, image and range, so those produce no steps.
		if (config.hasFeature(FormFillerFeature.ALLOW_ELEMENT_TEXT_FIELDS)) {
			xpathQuery.add("self::textarea");
			xpathQuery.add("self::input[@type='text']");
			xpathQuery.add("self::input[@type='number']");
			xpathQuery.add("self::input[@type='text']");
			xpathQuery.add("self::input[@type='password']");
			xpathQuery.add("self::input[@type='button']");
			xpathQuery.add("self::input[@type='color']");
			xpathQuery.add("self::input[@type='date']");
			xpathQuery.add("self::input[@type='datetime-local']");
			xpathQuery.add("self::input[@type='email']");
			xpathQuery.add("self::input[@type='hidden']");
			xpathQuery.add("self::input[@type='image']");
			xpathQuery.add("self::input[@type='month']");
			xpathQuery.add("self::input[@type='number']");
			xpathQuery.add("self::input[@type='range']");
			xpathQuery.add("self::input[@type='search']");
			xpathQuery.add("self::input[@type='tel']");
			xpathQuery.add("self::input[@type='time']");
			xpathQuery.add("self::input[@type='url']");
			xpathQuery.add("self::input[@type='week']");
		}
		if (config.hasFeature(FormFillerFeature.ALLOW_ELEMENT_FILE_UPLOAD)) {
			xpathQuery.add("self::input[@type='file']");
		}
		if (config.hasFeature(FormFillerFeature.ALLOW_ELEMENT_CHECKBOXES)) {
			xpathQuery.add("self::input[@type='checkbox']");
		}
		if (config.hasFeature(FormFillerFeature.ALLOW_ELEMENT_RADIO_BUTTONS)) {
			xpathQuery.add("self::input[@type='radio']");
		}
		if (config.hasFeature(FormFillerFeature.ALLOW_ELEMENT_DROPDOWNS)) {
			xpathQuery.add("self::select");
		}
		// Buttons, button and submit inputs, and links, which all map to click steps in getStep.
		if (config.hasFeature(FormFillerFeature.ALLOW_ELEMENT_BUTTONS)) {
			xpathQuery.add("self::button");
			xpathQuery.add("self::input[@type='button']");
			xpathQuery.add("self::input[@type='submit']");
			xpathQuery.add("self::a");
		}
		// Paragraphs, spans and headings, which getStep turns into verify steps on their text.
		if (config.hasFeature(FormFillerFeature.ALLOW_VERIFICATION)) {
			xpathQuery.add("self::p");
			xpathQuery.add("self::span");
			xpathQuery.add("self::h1");
			xpathQuery.add("self::h2");
			xpathQuery.add("self::h3");
			xpathQuery.add("self::h4");
			xpathQuery.add("self::h5");
			xpathQuery.add("self::h6");
		}
		// The "xpath=" prefix carries the strategy kind in the same by=location form that scan
		// builds for its chosen locations.
		xpathLocator.setStrategyLocation("xpath=.//*[" + String.join(" or ", xpathQuery) + "]");
		
		return xpathLocator;
	}
	
	/**
	 * Returns the internal list itself, so a later scan on this instance also changes the list
	 * already returned.
	 */
	public List<TestStep> build() {
		return this.testSteps;
	}
	
	/**
	 * Overloads chain down to the six-argument form. This one stores empty test data as a
	 * non-password, which gives the data type "text".
	 */
	public TestStep newWebStep(String webDescription, String webActionId, String webSubActionId,  WebObjectStrategy objectStrategy) {
		return newWebStep(webDescription, webActionId, webSubActionId, objectStrategy, "", false);
	}
	public TestStep newWebStep(String webDescription, String webActionId, String webSubActionId, WebObjectStrategy objectStrategy, String testData) {
		return newWebStep(webDescription, webActionId, webSubActionId, objectStrategy, testData, false);
	}
	/**
	 * The boolean only chooses the test data type, "password" or "text"; the data itself is passed
	 * on unchanged.
	 */
	public TestStep newWebStep(String webDescription, String webActionId, String webSubActionId, WebObjectStrategy objectStrategy, String testData, boolean isPassword) {
		
		return newWebStep(webDescription, webActionId, webSubActionId, objectStrategy, testData, isPassword ? "password" : "text");
	}

	/**
	 * Assembles a step stamped with the version that VersionRoutes reports, holding the action and
	 * sub-action ids, the description, the target object and typed test data.
	 */
	public TestStep newWebStep(String webDescription, String webActionId, String webSubActionId, WebObjectStrategy objectStrategy, String testData, String testDataType) {			
		TestStep step = new TestStep();
		step.version = VersionRoutes.getImplementedVersion();
		step.webAction = new WebStep();
		step.webAction.userDescription = webDescription;
		step.webAction.actionId = webActionId;
		step.webAction.subActionId = webSubActionId;
		step.webAction.object = new TestObject();
		// The object is stored as the "raw" type, holding the strategy's string form.
		step.webAction.object.type = "raw";
		step.webAction.object.object = objectStrategy.toString();

		// Test data is always attached, even when it is empty, as it is for clicks.
		step.webAction.testdata = new TestData();
		step.webAction.testdata.data = testData;
		step.webAction.testdata.type = testDataType;
		
		return step;
	}
}
