package josf.model.accessibility;

import com.deque.html.axecore.results.CheckedNode;
import com.deque.html.axecore.results.Results;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.test.ApplicationUnderTestException;

public class AccessibilityMapper {

	/**
	 * State labels stored on every mapped rule to record which axe result list it came from.
	 */
	class RuleState {
		static final String VIOLATION = "violation";
		static final String PASS = "pass";
		static final String INAPPLICABLE = "inapplicable";
		static final String INCOMPLETE = "incomplete";
	}

	// This class is desired to have only static methods
	private AccessibilityMapper() {}

	/**
	 * Transforms the given axe <code>Results</code> object into
	 * an <code>AccessibilityReport</code> object.
	 * @param axeResults the axe scan results
	 * @return the mapped report
	 * @throws ApplicationUnderTestException when there are no results
	 */
	public static AccessibilityReport fromAxe(Results axeResults) throws ApplicationUnderTestException {
		if (axeResults == null) {
			throw new ApplicationUnderTestException("There is no report to scan");
		}

		AccessibilityReport report = new AccessibilityReport();

		report.setTimestamp(axeResults.getTimestamp());
		report.setErrorMessage(axeResults.getErrorMessage());
		report.setErrored(axeResults.isErrored());

		// Fully qualified because this package has its own TestEnvironment class.
		com.deque.html.axecore.results.TestEnvironment axeTestEnvironment = axeResults.getTestEnvironment();
		TestEnvironment testEnvironment;
		if (axeTestEnvironment != null) {
			testEnvironment = new TestEnvironment(axeResults.getUrl(), axeTestEnvironment.getUserAgent(), 
				axeTestEnvironment.getwindowWidth(), axeTestEnvironment.getWindowHeight(), 
				axeTestEnvironment.getOrientationAngle(), axeTestEnvironment.getOrientationType());
		} else {
			// A missing environment gives empty strings and zeros rather than null.
			testEnvironment = new TestEnvironment("", "", 0, 0, 0.0, "");
		}

		report.setTestEnvironment(testEnvironment);

		// Rules are ordered violations, passes, inapplicable, then incomplete.
		List<Rule> allRules = Stream.of(
			checksToRules(axeResults.getViolations(), RuleState.VIOLATION),
			checksToRules(axeResults.getPasses(), RuleState.PASS),
			checksToRules(axeResults.getInapplicable(), RuleState.INAPPLICABLE),
			checksToRules(axeResults.getIncomplete(), RuleState.INCOMPLETE)
		).flatMap(Collection::stream).collect(Collectors.toList());


		report.setRules(allRules);
		return report;
	}

	/**
	 * Transforms a list of <code>com.deque.html.axecore.results.Rule</code> objects into a list of 
	 * <code>josf.model.accessibility.Rule</code> objects.
	 * @param rules the axe rules
	 * @param state the state assigned to every mapped rule
	 * @return the mapped rules
	 */
	private static List<Rule> checksToRules(List<com.deque.html.axecore.results.Rule> rules, String state) {
		// Return an empty list if the given list is null
		if (rules == null) {
			// Mutable list, unlike the list returned by toList below.
			return Lists.newArrayList();
		}

		return rules.stream().map(rule -> ruleToRule(rule, state)).toList();
	}

	static Rule ruleToRule(com.deque.html.axecore.results.Rule axeRule, String state) {
		Rule mappedRule = new Rule();
		mappedRule.setId(axeRule.getId());
		mappedRule.setState(state);
		mappedRule.setImpact(axeRule.getImpact());
		mappedRule.setDescription(axeRule.getDescription());
		mappedRule.setHelp(axeRule.getHelp());
		mappedRule.setHelpUrl(axeRule.getHelpUrl());
		mappedRule.setTags(axeRule.getTags());

		// Throws NullPointerException if axe gives a rule with null nodes.
		mappedRule.setChecks(axeRule.getNodes().stream().map(n -> checkedNodeToCheck(n)).toList());
		return mappedRule;
	}

	/**
	 * Transforms a <code>com.deque.html.axecore.results.CheckedNode</code> object into a 
	 * <code>josf.model.accessibility.Check</code> object.
	 * @param checkedNode the axe checked node
	 * @return Check
	 */
	private static Check checkedNodeToCheck(CheckedNode checkedNode) {
		Check check = new Check();
		if (checkedNode.getFailureSummary() != null) {
			// Only the first line of the failure summary is kept; a summary split with other line
			// endings stays whole.
			check.setMessage(checkedNode.getFailureSummary().split(System.lineSeparator())[0]);
		}
		check.setImpact(checkedNode.getImpact());
		check.setHtml(checkedNode.getHtml());
		check.setHtmlTag("");

		List<Node> nodes = new ArrayList<>();
		// Nodes from all, any and none are merged in that order into one list.
		nodes.addAll(checkedNode.getAll().stream().map(c -> checkToNode(c)).toList());
		nodes.addAll(checkedNode.getAny().stream().map(c -> checkToNode(c)).toList());
		nodes.addAll(checkedNode.getNone().stream().map(c -> checkToNode(c)).toList());
		check.setNodes(nodes);

		return check;
	}

	private static Node checkToNode(com.deque.html.axecore.results.Check check) {
		Node node = new Node();
		node.setId(check.getId());
		node.setImpact(check.getImpact());
		node.setMessage(check.getMessage());
		// Data is kept only when its class is exactly LinkedHashMap; subclasses and other types
		// leave node data unset.
		if (check.getData() != null && check.getData().getClass() == LinkedHashMap.class) {
			node.setNodeData((LinkedHashMap) check.getData());
		}
		return node;
	}
}
