/*
 * Runs one of three regex sub-actions, chosen by id in execute. Both generate sub-actions read a
 * regex from the data field, build a random string with RgxGen that matches it (or deliberately
 * does not), and store it in the context buffer named by the object field. Verify swaps the field
 * roles: the object field holds the regex and the data field the value to test, giving PASS or
 * FAIL.
 */
package actions;

import com.github.curiousoddman.rgxgen.RgxGen;
import com.github.curiousoddman.rgxgen.config.RgxGenOption;
import com.github.curiousoddman.rgxgen.config.RgxGenProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.common.CommonAction;

/**
 * Common regex functions
 */
@JosfAction(name = "Regex", actionId = "com-regex", icon = "regular_expression", description = "Regex functions", actionPack = "Common actions", category = "1. Common", 
	subActions = {
			@JosfSubAction(name = "Generate value", 
					subActionId = "com-regex-generate-value", 
					objectFieldOptions = @JosfObjectFieldOptions(label = "Buffer name"), 
					dataFieldOptions = @JosfDataFieldOptions(label = "Regex"),
					description = "Create a random sequence following the specified regex"),
			@JosfSubAction(name = "Generate NOT matching value", 
					subActionId = "com-regex-generate-value-not-matching", 
					objectFieldOptions = @JosfObjectFieldOptions(label = "Buffer name"), 
					dataFieldOptions = @JosfDataFieldOptions(label = "Regex"),
					description = "Create a random sequence NOT matching the specified regex"),
			@JosfSubAction(name = "Verify", 
					subActionId = "com-regex-verify", 
					objectFieldOptions = @JosfObjectFieldOptions(label = "Regex"),
					dataFieldOptions = @JosfDataFieldOptions(label = "Value"),
					description = "Validate if supplied value matches the Regex pattern"),
			}, 
			tags = {},
			version = 2)
public class Regex extends CommonAction{
	
	@Override
	public BaseAction execute() {
		// An id matching none of the cases falls through without calling setResult, so execute
		// just returns this.
		switch(getSubActionId()) {
			case "com-regex-generate-value":
				generateValue(true);
				break;
			case "com-regex-generate-value-not-matching":
				generateValue(false);
				break;
			case "com-regex-verify":
				verify();
				break;
		}
		return this;
	}
	
	private void generateValue(boolean matching) {
		String bufferName = getObject().toString();
		String regex = getData().toString();
		RgxGenProperties properties = new RgxGenProperties();
		// Caps unbounded quantifiers such as * and + at 10 repetitions, which keeps generated
		// values short.
		RgxGenOption.INFINITE_PATTERN_REPETITION.setInProperties(properties, 10);
		RgxGen rgxGen = RgxGen.parse(properties, regex);
		// The flag from execute picks the method: true produces a matching value, false a value
		// the regex rejects.
		String value = matching ? rgxGen.generate() : rgxGen.generateNotMatching();
		getContext().addBuffer(bufferName, value);
		setResult(Status.INFO, "Set regex value "+value+" to buffer "+bufferName);
	}
	
	private void verify() {
		String regex = getObject().toString();
		String value = getData().toString();
		Matcher matcher = Pattern.compile(regex).matcher(value);
		// find() passes if any substring matches, not only the whole value: regex \d+ against
		// "ab12" gives PASS. Wrap the regex in ^ and $ to require a full match.
		if(matcher.find()) {
			setResult(Status.PASS, value + " matches Regex: "+regex);
		} else {
			setResult(Status.FAIL, value + " does NOT match Regex: "+regex);
		}
	}

}
