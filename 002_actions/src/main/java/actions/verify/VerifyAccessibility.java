/*
 * Checks the accessibility report already held by the test context for rule violations in three
 * ways: none at all, none for one rule id, or none at a given impact level or above. execute
 * narrows the report's rules to those in the "violation" state, then calls one sub-action helper.
 * Each helper writes its verdict into the shared status and message fields. A finally block
 * reports those fields when execute returns, so the helpers never call setResult themselves.
 */
package actions.verify;

import java.util.Arrays;
import java.util.List;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.model.accessibility.AccessibilityReport;
import josf.model.accessibility.Rule;
import josf.test.ApplicationUnderTestException;

import org.apache.commons.lang3.StringUtils;

@JosfAction(requiresLicence = true, icon = "done_all", name = "Verify accessibility", description = "Perform verifications on an already scanned page", actionPack = "Accessibility actions", category = "common", actionId = "acc-verify", subActions = {
		@JosfSubAction(name = "Verify no accessibility violations", subActionId = "acc-verify-no-violations", description = "Verifies that the performed scan has no violations", dataFieldOptions = @JosfDataFieldOptions(hidden = true), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)),
		@JosfSubAction(name = "Verify accessibility rule", subActionId = "acc-verify-rule", description = "Verifies that there are no violations on a specific rule", dataFieldOptions = @JosfDataFieldOptions(hidden = false, label = "Rule id"), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)),
		@JosfSubAction(name = "Verify accessibility impact level", subActionId = "acc-verify-impact-level", description = "Verifies that there are no violations on the given impact level (or higher)", dataFieldOptions = @JosfDataFieldOptions(hidden = false, label = "Impact level"), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)) }, version = 2)
public class VerifyAccessibility extends WebAction {

	// report and allViolations are refreshed at the start of each execute, before any helper reads
	// them.
	private AccessibilityReport report;
	private List<Rule> allViolations;
	// Ordered from most to least severe, so a lower index means a higher impact; the impact-level
	// check relies on this order.
	private List<String> impactLevels = Arrays.asList("critical", "serious", "moderate", "minor");

	// status and message are reset at the start of each execute, so a verdict never carries over
	// from an earlier run.
	Status status;
	StringBuilder message;

	@Override
	public BaseAction execute() {
		status = Status.UNDEFINED;
		message = new StringBuilder();

		try {
			report = getContext().getAccessibilityReport();
			allViolations = report.getRules().stream()
					.filter(rule -> "violation".equals(rule.getState()))
					.toList();

			String action = getSubActionId();
			// A sub-action id that matches no case leaves status UNDEFINED with an empty message.
			switch (action) {
			case "acc-verify-no-violations":
				subActionNoViolations();
				break;
			case "acc-verify-rule":
				// The rule id from the data is lower-cased and then compared exactly with each
				// violation's id.
				String rule = getData().toString().toLowerCase();
				subActionRule(rule);
				break;
			case "acc-verify-impact-level":
				String impactLevel = getData().toString().toLowerCase();
				subActionImpactLevel(impactLevel);
				break;
			}
		} catch (ApplicationUnderTestException e) {
			// The early return still passes through finally, which reports this ERROR with the
			// exception text.
			status = Status.ERROR;
			message.append(e.getLocalizedMessage());
			return this;
		} finally {
			setResult(status, message.toString());
		}

		return this;
	}

	private void subActionImpactLevel(String impact) {
		// An impact outside the list gives -1 and ends as ERROR, listing the valid levels.
		int expectedImpactLevel = impactLevels.indexOf(impact.toLowerCase());
		if (expectedImpactLevel == -1) {
			status = Status.ERROR;
			message.append(String.format("The given expected impact level %s is not valid. Please give any of: %s",
					impact,
					impactLevels.toString()));
			return;
		}
		// A violation counts when its level index is at or below the expected one, e.g. "serious"
		// (index 1) counts critical and serious violations but not moderate or minor.
		long numberOfResultsHigherThanExpectedImpactLevel = allViolations.stream()
				.filter(rule -> impactLevels.indexOf(rule.getImpact().toLowerCase()) <= expectedImpactLevel).count();
		if (numberOfResultsHigherThanExpectedImpactLevel == 0) {
			status = Status.PASS;
			message.append(String.format("There are no violations found with an impact of %s or greater", impact));
		} else {
			status = Status.FAIL;
			message.append(String.format("There are %d violations found with an impact of %s or greater",
					numberOfResultsHigherThanExpectedImpactLevel, impact));
		}
	}

	private void subActionRule(String ruleId) {
		long actualNumberOfFoundRules = allViolations.stream().filter(rule -> ruleId.toLowerCase().equals(rule.getId()))
				.count();
		if (actualNumberOfFoundRules == 0) {
			status = Status.PASS;
			message.append(String.format("There are no violations found on the rule %s", ruleId));
		} else {
			status = Status.FAIL;
			message.append(String.format("There are %d violations found on the rule %s", actualNumberOfFoundRules,
					ruleId));
		}
	}

	private void subActionNoViolations() {
		long actualNumberOfFoundViolations = allViolations.size();
		if (actualNumberOfFoundViolations == 0) {
			status = Status.PASS;
			message.append(String.format("There are no violations found"));
		} else {
			status = Status.FAIL;
			// The failure message lists the id of each violating rule, joined by commas.
			List<String> violatedRules = allViolations.stream().map(rule -> rule.getId()).toList();
			message.append(String.format("There are %d violations found on the rule(s) %s",
					actualNumberOfFoundViolations, StringUtils.join(violatedRules, ",")));
		}
	}
}
