/*
 * Turns traditional test cases and Gherkin features into reporter TestCase and Suite objects.
 * Steps are first flattened with StepFlattener. One private builder then derives status, duration,
 * error description and instructions from the flattened steps. It also registers the steps'
 * screenshots in AttachmentRegistry under a freshly generated id, which becomes the test case id,
 * so a later upload can be matched to it. Cases whose steps are empty or all SKIP are dropped.
 * Step results are compared after trimming and upper-casing.
 */
package josf.adapters.testMonitor;

import com.solnebex.client.reporter.resources.Status;
import com.solnebex.client.reporter.resources.Suite;
import com.solnebex.client.reporter.resources.TestCase;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import josf.model.base.TraditionalTestCase;
import josf.model.gherkin.RanFeature;
import josf.model.gherkin.RanScenario;
import josf.model.testStep.TestStep;
import josf.util.Logger;
import josf.util.StepFlattener;

public class TestcaseAdapter {

	private static final Logger LOG = Logger.getLogger(TestcaseAdapter.class.getName());

	/**
	 * Uses the raw title as the display name, with no duplicate handling.
	 */
	public Optional<TestCase> adaptTraditionalTestcase(TraditionalTestCase tc) {
		return adaptTraditionalTestcase(tc, tc.title);
	}

	public Optional<TestCase> adaptTraditionalTestcase(TraditionalTestCase tc, String displayName) {
		String testCaseKey = tc.id;
		// Null steps become an empty list, which isSkipped treats as skipped, so such a case
		// yields an empty Optional.
		List<TestStep> steps = tc.steps != null ? StepFlattener.flattenAllSteps(tc.steps) : List.<TestStep>of();
		if (isSkipped(steps)) {
			LOG.debug("Skipping test case " + displayName + " because it has SKIP status.");
			return Optional.empty();
		}
		return Optional.of(buildTestCase(testCaseKey, displayName, steps));
	}

	public Suite adaptFeature(RanFeature feature) {
		String name = feature.title;
		Suite suite = new Suite(name);
		List<RanScenario> scenarios = feature.scenarios;
		// A feature without scenarios still yields a suite, just an empty one.
		if (scenarios == null || scenarios.isEmpty()) {
			return suite;
		}
		// First pass: count occurrences of each title within this feature
		Map<String, Long> titleCounts = scenarios.stream()
			.collect(Collectors.groupingBy(s -> s.title, Collectors.counting()));
		Map<String, Integer> titleIndex = new HashMap<>();
		scenarios.forEach(scenario -> {
			List<TestStep> steps = new java.util.ArrayList<>();
			// Collects the steps of every step-definition run of the scenario in order, ignoring
			// null step lists.
			if (scenario.stepDefinitionRunDatas != null) {
				scenario.stepDefinitionRunDatas.forEach(sd -> {
					if (sd.steps != null) {
						steps.addAll(sd.steps);
					}
				});
			}
			List<TestStep> flattenedSteps = StepFlattener.flattenAllSteps(steps);
			String displayName = scenario.title;
			// Example: scenarios "S", "T", "S" become "S (1)", "T", "S (2)". The index is taken
			// before the skip check, so skipped duplicates still use up a number.
			if (titleCounts.getOrDefault(scenario.title, 0L) > 1) {
				// Add index to make titles unique within this suite when duplicated
				int idx = titleIndex.merge(scenario.title, 1, Integer::sum);
				displayName = scenario.title + " (" + idx + ")";
			}
			if (isSkipped(flattenedSteps)) {
				LOG.debug("Skipping scenario " + displayName + " because it has SKIP status.");
				return;
			}
			// The display name is also passed as the key.
			suite.addTestCase(buildTestCase(displayName, displayName, flattenedSteps));
		});
		return suite;
	}

	private TestCase buildTestCase(String testCaseKey, String name, List<TestStep> steps) {
		// A random UUID is made on every call, so adapting the same case twice gives two ids.
		// AttachmentRegistry screenshots are keyed by this same id.
		String uniqueId = UUID.randomUUID().toString();
		// Extract screenshots from steps and register them in AttachmentRegistry for second pass upload
		List<String> screenshots = extractScreenshotsFromSteps(steps);
		if (!screenshots.isEmpty()) {
			AttachmentRegistry.registerScreenshots(uniqueId, screenshots);
		}
		
		Status status = calculateStatus(steps);
		int durationMiliSec = calculateDuration(steps);
		String description = concatErrorMessages(steps);
		List<String> instructions = collectInstructions(steps);
		return new TestCase(
			uniqueId,
			name,
			description,
			status,
			durationMiliSec,
			instructions
		);
	}

	/**
	 * Extracts all screenshots (base64) from step's webAction attachments.
	 * @param steps The test steps
	 * @return List of screenshot base64 strings
	 */
	private java.util.List<String> extractScreenshotsFromSteps(java.util.List<TestStep> steps) {
		java.util.List<String> screenshots = new java.util.ArrayList<>();
		for (TestStep step : steps) {
			// Only non-blank webAction screenshots are kept, in step order.
			if (step.webAction != null && step.webAction.screenshot != null && !step.webAction.screenshot.isBlank()) {
				screenshots.add(step.webAction.screenshot);
			}
		}
		return screenshots;
	}

	private java.util.List<String> collectInstructions(java.util.List<josf.model.testStep.TestStep> steps) {
		// Each step's toString text becomes one instruction, and null or blank texts are dropped.
		return steps.stream()
            .map(josf.model.testStep.TestStep::toString)
            .filter(m -> m != null && !m.isBlank())
			.collect(Collectors.toList());
	}

	private String concatErrorMessages(List<TestStep> steps) {
		List<String> errs = steps.stream()
				.filter(s -> isFailure(s.result))
				.map(s -> s.message)
				.filter(m -> m != null && !m.isBlank())
				.collect(Collectors.toList());
		// Returns null rather than an empty string when no failed step has a message, otherwise
		// the messages joined by newlines.
		return errs.isEmpty() ? null : String.join("\n", errs);
	}

	private Status calculateStatus(List<TestStep> steps) {
		// Any FAIL, ERROR or FATAL step makes the case FAILED. SKIP, unknown or null results all
		// count as passed.
		boolean hasFail = steps.stream().anyMatch(s -> isFailure(s.result));
		return hasFail ? Status.FAILED : Status.PASSED;
	}

	private boolean isSkipped(List<TestStep> steps) {
		if (steps == null || steps.isEmpty()) {
			return true;
		}
		// A mix of SKIP and other results is not skipped. Only an all-SKIP list is.
		return steps.stream().allMatch(s -> isStepSkipped(s.result));
	}

	private boolean isStepSkipped(String result) {
		String r = result == null ? "" : result.trim().toUpperCase(Locale.ROOT);
		return r.equals("SKIP");
	}

	private int calculateDuration(List<TestStep> steps) {
		// Negative step times count as zero before the times are summed.
		return steps.stream().mapToInt(step -> (int) Math.max(0, step.executionTimeMs)).sum();
	}

	private boolean isFailure(String result) {
		String r = result == null ? "" : result.trim().toUpperCase(Locale.ROOT);
		// Example: " fail " trims and upper-cases to "FAIL", so it counts as a failure.
		return r.equals("FAIL") || r.equals("ERROR") || r.equals("FATAL");
	}

}
