/*
 * Runs an axe accessibility scan through Selenium, either over the whole current page or over one
 * located element, and adds the mapped report to the run context. execute first turns each of the
 * five comma-separated option strings into a list and configures the shared AxeBuilder field with
 * the non-empty ones. The chosen sub-action helper then calls analyze and stores the outcome in
 * axeResults. After that, an errored scan sets ERROR, and the report is still mapped and added to
 * the context.
 */
package actions.execute;

import com.deque.html.axecore.results.Results;
import com.deque.html.axecore.selenium.AxeBuilder;

import java.util.Arrays;
import java.util.List;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.model.accessibility.AccessibilityMapper;
import josf.test.ApplicationUnderTestException;

import org.openqa.selenium.WebElement;

@JosfAction(icon = "accessibility_new", 
	name = "Scan accessibility", 
	description = "All scan related actions are categorised in this action", 
	actionPack = "Accessibility actions", 
	category = "common", 
	actionId="acc-scan", 
	subActions= {
			@JosfSubAction(name="Scan web page", subActionId="acc-scan-web-page", description="Scans the current web page and stores the report in the context", 
				dataFieldOptions = @JosfDataFieldOptions(hidden=true), objectFieldOptions = @JosfObjectFieldOptions(hidden=true), 
				options={
					@JosfActionOption(name="Include", type=String.class, description="CSS selectors to include during analysis, comma separated: \".some-class\", \".some-other-class\", \"#some-id\"", initialValue=""),
					@JosfActionOption(name="Exclude", type=String.class, description="CSS selectors to exclude during analysis, comma separated: \".some-class\", \".some-other-class\", \"#some-id\"", initialValue=""),
					@JosfActionOption(name="With rules", type=String.class, description="Limit the amount of rules to be executed during analysis, comma separated: \"color-contrast\", \"image-alt\"", initialValue=""),
					@JosfActionOption(name="With tags", type=String.class, description="Limit the amount of tags to be executed during analysis, comma separated: \"wcag21aa\", \"best-practice\"", initialValue=""),
					@JosfActionOption(name="Disable rules", type=String.class, description="Disable rules to be executed during analysis, comma separated: \"color-contrast\", \"image-alt\"", initialValue="")
				}),
			@JosfSubAction(name="Scan web element", subActionId="acc-scan-web-element", description="Scans the given web element and stores the report in the context", 
				dataFieldOptions = @JosfDataFieldOptions(hidden=true), objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy"), 
				options={
					@JosfActionOption(name="Include", type=String.class, description="CSS selectors to include during analysis, comma separated: \".some-class\", \".some-other-class\", \"#some-id\"", initialValue=""),
					@JosfActionOption(name="Exclude", type=String.class, description="CSS selectors to exclude during analysis, comma separated: \".some-class\", \".some-other-class\", \"#some-id\"", initialValue=""),
					@JosfActionOption(name="With rules", type=String.class, description="Limit the amount of rules to be executed during analysis, comma separated: \"color-contrast\", \"image-alt\"", initialValue=""),
					@JosfActionOption(name="With tags", type=String.class, description="Limit the amount of tags to be executed during analysis, comma separated: \"wcag21aa\", \"best-practice\"", initialValue=""),
					@JosfActionOption(name="Disable rules", type=String.class, description="Disable rules to be executed during analysis, comma separated: \"color-contrast\", \"image-alt\"", initialValue="")
				}),
		}, version=2
		)
public class StartAccessibilityScan extends WebAction {
	
	// Created together with the action instance; execute applies the options to it before each
	// analysis.
	private AxeBuilder axeBuilder = new AxeBuilder();
	// Written by whichever scan helper ran, then read by execute for the error status and the
	// report.
	private Results axeResults;
	
	// Applies the options to the builder first, then runs the chosen scan, then reports errors and
	// stores the report. The steps after the switch read axeResults, which only the two scan
	// helpers assign.
	public BaseAction execute()
	{
		// Each option is text such as "\".a\", \"#b\"". An empty option becomes an empty list, and
		// the matching builder call below is then skipped.
		List<String> includeOptions = toList(getOption("Include", String.class));
		List<String> excludeOptions = toList(getOption("Exclude", String.class));
		List<String> withRulesOptions = toList(getOption("With rules", String.class));
		List<String> withTagsOptions = toList(getOption("With tags", String.class));
		List<String> disableRulesOptions = toList(getOption("Disable rules", String.class));
		
		// Only non-empty lists reach the builder, so an option left at its empty initial value
		// leaves that builder setting untouched.
		if(!includeOptions.isEmpty()) {
			axeBuilder.include(includeOptions);
		}
		if(!excludeOptions.isEmpty()) {
			axeBuilder.exclude(excludeOptions);
		}
		if(!withRulesOptions.isEmpty()) {
			axeBuilder.withRules(withRulesOptions);
		}
		if(!withTagsOptions.isEmpty()) {
			axeBuilder.withTags(withTagsOptions);
		}
		if(!disableRulesOptions.isEmpty()) {
			axeBuilder.disableRules(disableRulesOptions);
		}
		
		String action = getSubActionId();
		switch(action) {
			case "acc-scan-web-page":
				subActionScanWebPage();
				break;
			case "acc-scan-web-element":
				subActionScanWebElement();
				break;
		}
		
		// An errored scan sets ERROR from axe's error and message, but execution continues and the
		// report is still added below.
		if(axeResults.isErrored()) {
			setResult(Status.ERROR, String.format("%s: %s", axeResults.getError(), axeResults.getErrorMessage()));
		}
		
		// add scan result to context
		try {
			// The axe results are converted by AccessibilityMapper. A failure here overwrites any
			// earlier status with ERROR.
			getContext().addAccessibilityReport(AccessibilityMapper.fromAxe(axeResults));
		} catch (ApplicationUnderTestException e) {
			setResult(Status.ERROR, e.getLocalizedMessage());
		}
		
		return this;
	}
	
	private void subActionScanWebPage() {
		// Analyzing with the driver alone scans the whole current page.
		axeResults = axeBuilder.analyze(getAUT().getWebDriver());
		setResult(Status.INFO, "The scan has been executed.");
	}
	
	private void subActionScanWebElement() {
		// The object field's location strategy resolves to a WebElement, and the scan is limited
		// to that element.
		WebElement element = getObject().getWebElement();
		axeResults = axeBuilder.analyze(getAUT().getWebDriver(), element);
		setResult(Status.INFO, "The scan has been executed.");
	}
	
	// Example: "\".a\", \"#b\"" loses its spaces to give "\".a\",\"#b\"", then its quotes to give
	// ".a,#b", and splits to [".a", "#b"]. Spaces are removed everywhere, including inside a
	// single value.
	private List<String> toList(String option) {
		// An empty string returns an empty fixed-size list.
		if(option.length() == 0) {
			return Arrays.asList();
		}
		
		// removing all spaces and quotes
		option = option.replace(" ", "");
		option = option.replace("\"", "");
		
		// splitting by comma
		List<String> asList = Arrays.asList(option.split(","));
		
		// The returned list is fixed-size. split drops trailing empty pieces, so "a,b," gives [a,
		// b]. Input made only of spaces becomes "", which splits into a one-element list holding
		// an empty string.
		return asList;
	}
}
