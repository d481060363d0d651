/*
 * Finds the test cases, step definitions and page object models of a project that contain steps
 * whose version is listed as needing migration, and reports them with a flag saying whether any
 * were found. scan builds one lazy filter stream per model kind and collects all three at the end.
 * Each filter flattens the steps and applies the predicate from hasMigratableWebActions. That
 * predicate compares each step's major and minor version with the listed versions and with the
 * implemented version.
 */
package josf.analysis;

import io.vertx.core.json.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.model.base.TraditionalTestCase;
import josf.model.gherkin.StepDefinition;
import josf.model.pageObjects.PageObjectModel;
import josf.model.testStep.TestStep;
import josf.util.Logger;
import josf.util.StepFlattener;

import lombok.Getter;
import lombok.Setter;

import nl.sellavik.receivePorts.StepDefinitionController;
import nl.sellavik.receivePorts.VersionRoutes;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

public class MigrationData {
	@Getter
	@Setter
	boolean needsMigration;
	@Getter
	@Setter
	List<TraditionalTestCase> testCases;
	@Getter
	@Setter
	List<StepDefinition> stepDefinitions;
	@Getter
	@Setter
	List<PageObjectModel> pages;

	private Logger log = Logger.getLogger(MigrationData.class);

	/**
	 * Compared by major and minor after String.valueOf, so 2.16 means major 2, minor 16, and 0.0
	 * matches steps whose version is null.
	 */
	private List<Double> versionsThatRequireMigration = List.of(0.0, 2.16, 2.17, 3.0, 3.1);

	public MigrationData() {

		this.testCases = new ArrayList<>();
		this.stepDefinitions = new ArrayList<>();
		this.pages = new ArrayList<>();
	}

	/**
	 * Scan entire project for elements that can be migrated to the latest version
	 * of the josf-core
	 */
	public MigrationData scan(String projectId) {
		MigrationData result = new MigrationData();
		// The filter below only runs when the stream is collected near the end of scan, so its
		// debug and error logging happens there.
		Stream<TraditionalTestCase> eligableTestCases = TraditionalTestCaseRoutes.readAll(projectId).stream()
				.filter(testCase -> {
					log.debug("Scanning test case: " + testCase.title + ". ID: " + testCase.getId());
					try {
						// A test case qualifies if any flattened step or any top-level
						// postcondition step matches; a failure while checking is logged with the
						// case as JSON and counts as not eligible.
						Boolean hasStepsLegacy = testCase.steps != null &&
								StepFlattener.flattenAllSteps(testCase.steps).stream()
										.filter(hasMigratableWebActions()).count() > 0;

						Boolean postconditionLegacy = testCase.postCondition != null &&
								Stream.of(testCase.postCondition.steps)
										.filter(hasMigratableWebActions()).count() > 0;
						return hasStepsLegacy || postconditionLegacy;

					} catch (Exception e) {
						log.error("Error scanning test case", e);
						log.error(Json.encode(testCase));
						return false;
					}
				});

		Stream<StepDefinition> eligableStepDefinition = StepDefinitionController
				.readAllModels(projectId).stream()
				.filter(stepDefinition -> {
					log.debug("Scanning step definition: " + stepDefinition.text + ". ID: " + stepDefinition.id);
					try {
						return stepDefinition.gluecode.teststeps != null &&
								StepFlattener.flattenAllSteps(stepDefinition.gluecode.teststeps)
										.stream().filter(hasMigratableWebActions()).count() > 0;

					} catch (Exception e) {
						log.error("Error scanning step definition", e);
						log.error(Json.encode(stepDefinition));
						return false;
					}
				});

		Stream<PageObjectModel> eligablePages = PageObjectController.readAllModels(projectId).stream()
				.filter(page -> {
					log.debug("Scanning page" + page.getTitle() + ". ID: " + page.getId());
					try {
						// A page qualifies when at least one action has a matching step; an action
						// that fails to scan is logged and counted as not matching, without
						// dropping the page.
						return page.getActionList().stream()
								.filter(action -> {
									log.debug("action " + action.getTitle() + ". ID: " + action.getId());
									try {
										List<TestStep> steps = StepFlattener.flattenAllSteps(action.getSteps());
										boolean hasMigratables = steps.stream().filter(hasMigratableWebActions())
												.count() > 0;
										return hasMigratables;
									} catch (Exception e1) {
										log.error("Error scanning page action");
										log.error(Json.encode(action));
										return false;
									}
								})
								.count() > 0;
					} catch (Exception e) {
						log.error("Error scanning page");
						log.error(Json.encode(page));
						return false;
					}
				});

		result.testCases = eligableTestCases.collect(Collectors.toList());
		result.stepDefinitions = eligableStepDefinition.collect(Collectors.toList());
		result.pages = eligablePages.collect(Collectors.toList());

		// True when any of the three lists is non-empty.
		result.needsMigration = !result.testCases.isEmpty() || !result.stepDefinitions.isEmpty()
				|| !result.pages.isEmpty();

		return result;
	}

	private Predicate<? super TestStep> hasMigratableWebActions() {
		// Example: step "3.1.4" gives [3, 1], which matches 3.1 in the list; with implemented
		// version "3.2.0", [3, 1] compares below [3, 2], so the step is flagged. A step at or
		// above the implemented version is never flagged.
		return step -> {
			int[] stepVersion = majorMinor(step.version);
			return versionsThatRequireMigration.stream()
					.anyMatch(v -> Arrays.equals(majorMinor(String.valueOf(v)), stepVersion))
					&& Arrays.compare(stepVersion, majorMinor(VersionRoutes.getImplementedVersion())) < 0;
		};
	}

	/**
	 * Strips any suffix after "-" and reads the major and minor parts, e.g. "3.1.2-SNAPSHOT" gives
	 * 3.1. A version that is not numeric makes parseInt throw.
	 */
	private static int[] majorMinor(String version) {
		// A missing version reads as 0.0, which the migration list includes.
		if (version == null)
			return new int[] { 0, 0 };
		if (version.indexOf("-") > -1) {
			version = version.substring(0, version.indexOf("-"));
		}
		String[] parts = version.split("\\.");
		// A version with no minor part, such as "3", reads as [3, 0].
		return new int[] { Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0 };
	}

}
