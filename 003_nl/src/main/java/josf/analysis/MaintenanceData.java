/*
 * Scans a project's test cases, step definitions, page object models, data-driven storages and API
 * requests, and collects a MaintenanceObject for each item that is empty, untagged, missing from
 * every playbook or unused. scanAll runs the five analyse methods in turn and stores each returned
 * list on a fresh MaintenanceData. Each analyse method reads the models it needs through the route
 * and controller classes and hands each one to a private check. A check returns null, or an empty
 * list, when it finds nothing to report. The test case check compares against playbookTags, which
 * analyseTestcases fills just before running it.
 */
package josf.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import josf.model.apiModelling.Request;
import josf.model.base.PlayList;
import josf.model.base.Playbook;
import josf.model.base.TraditionalTestCase;
import josf.model.datadriven.DataDrivenStorage;
import josf.model.gherkin.StepDefinition;
import josf.model.pageObjects.ItemUsage;
import josf.model.pageObjects.PageObjectModel;
import josf.util.Logger;

import lombok.Getter;
import lombok.Setter;

import nl.sellavik.receivePorts.DataDrivenStorageController;
import nl.sellavik.receivePorts.PlayBookRoutes;
import nl.sellavik.receivePorts.StepDefinitionController;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

public class MaintenanceData {
	/**
	 * Flagged test cases; the four lists below hold the flagged items of the other kinds, and all
	 * five start as empty lists rather than null.
	 */
	@Getter
	@Setter
	List<MaintenanceObject> testCases;
	@Getter
	@Setter
	List<MaintenanceObject> stepDefinitions;
	@Getter
	@Setter
	List<MaintenanceObject> pages;
	@Getter
	@Setter
	List<MaintenanceObject> datadriven;
	@Getter
	@Setter
	List<MaintenanceObject> api;
	/**
	 * Tags of every playlist inclusion across all playbooks, appended on each analyseTestcases
	 * call and never cleared, so repeated calls add duplicate entries while contains checks give
	 * the same answer.
	 */
	private List<String> playbookTags = new ArrayList<>();

	private Logger log = Logger.getLogger(MaintenanceData.class);

	public MaintenanceData() {
		this.testCases = new ArrayList<>();
		this.stepDefinitions = new ArrayList<>();
		this.pages = new ArrayList<>();
		this.datadriven = new ArrayList<>();
		this.api = new ArrayList<>();
	}

	/**
	 * The results go on a new instance, while the playbook tags gathered along the way stay in
	 * this instance's playbookTags.
	 */
	public MaintenanceData scanAll(String projectId) {
		MaintenanceData result = new MaintenanceData();
		result.setTestCases(analyseTestcases(projectId));
		result.setStepDefinitions(analyseStepDefinitions(projectId));
		result.setPages(analysePoms(projectId));
		result.setDatadriven(analyseStorages(projectId));
		result.setApi(analyseApiRequests(projectId));

		return result;
	}

	private void readAllPlaybookTags(String projectId) {
		log.info("Start scanning all playbook tags");
		List<Playbook> playbooks = PlayBookRoutes.readAll(projectId);
		// A tag used by several playlists is added once per playlist.
		playbooks.stream().forEach(playbook -> {
			List<PlayList> playlists = playbook.getPlayLists();
			playlists.forEach(playList -> {
				List<String> tags = playList.getInclusion().getTagList();
				playbookTags.addAll(tags);
			});

		});
	}

	public List<MaintenanceObject> analyseTestcases(String projectId) {
		log.info("Start with scanning testcases");
		// Must run before the per-case checks, because notInPlaybook is decided against
		// playbookTags.
		readAllPlaybookTags(projectId);

		List<MaintenanceObject> maintenanceTcs = new ArrayList<>();
		List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);

		// Only cases with at least one reason are kept, so an empty result means no test case was
		// flagged.
		testCases.forEach(testCase -> {
			MaintenanceObject maintenanceObject = analyseTestcase(testCase, projectId);
			if (maintenanceObject != null) {
				maintenanceTcs.add(maintenanceObject);
			}
		});

		log.info("End of scanning testcases");

		return maintenanceTcs;
	}

	public List<MaintenanceObject> analyseStepDefinitions(String projectId) {
		log.info("Start with scanning stepdefs");

		List<MaintenanceObject> maintenanceStepdefs = new ArrayList<>();
		List<StepDefinition> stepDefs = StepDefinitionController.readAllModels(projectId);

		stepDefs.forEach(stepDef -> {
			MaintenanceObject maintenanceObject = analyseStepDefinition(stepDef);
			if (maintenanceObject != null) {
				maintenanceStepdefs.add(maintenanceObject);
			}
		});

		log.info("End of scanning stepdefs");

		return maintenanceStepdefs;
	}

	public List<MaintenanceObject> analysePoms(String projectId) {
		log.info("Start with scanning POMS");

		// The lambda below adds from the worker threads of the parallel stream, so the list is
		// synchronized; the order of entries can differ between runs.
		List<MaintenanceObject> maintenancePoms = Collections.synchronizedList(new ArrayList<>());
		// These lists are loaded once here and passed to every POM check as the pool to search for
		// usages.
		List<PageObjectModel> pageObjectModels = PageObjectController.readAllModels(projectId);
		List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
		List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);

		pageObjectModels.parallelStream().forEach(pom -> {
			List<MaintenanceObject> maintenanceList = analysePom(pom, projectId, pageObjectModels, testCases,
					stepDefinitions);
			if (!maintenanceList.isEmpty()) {
				maintenancePoms.addAll(maintenanceList);
			}
		});

		log.info("End of scanning POMS");

		return maintenancePoms;
	}

	public List<MaintenanceObject> analyseStorages(String projectId) {
		log.info("Start with scanning storages");
		List<MaintenanceObject> maintenanceStorages = new ArrayList<>();
		// Each analyse method loads the three model lists for itself, so calling one alone still
		// works.
		List<PageObjectModel> pageObjectModels = PageObjectController.readAllModels(projectId);
		List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
		List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);

		DataDrivenStorageController.readAllModels(projectId).forEach(storage -> {
			MaintenanceObject maintenanceObject = analyseStorage(storage, projectId, pageObjectModels, testCases,
					stepDefinitions);
			if (maintenanceObject != null) {
				maintenanceStorages.add(maintenanceObject);
			}
		});

		log.info("End of scanning storages");

		return maintenanceStorages;
	}

	public List<MaintenanceObject> analyseApiRequests(String projectId) {
		log.info("Start with scanning api requests");
		List<MaintenanceObject> maintenanceRequests = new ArrayList<>();
		List<PageObjectModel> pageObjectModels = PageObjectController.readAllModels(projectId);
		List<TraditionalTestCase> testCases = TraditionalTestCaseRoutes.readAll(projectId);
		List<StepDefinition> stepDefinitions = StepDefinitionController.readAllModels(projectId);

		RequestRoutes.readAllModelsV3(projectId).forEach(request -> {
			MaintenanceObject maintenanceObject = ananlyseApiRequest(request, projectId, pageObjectModels, testCases,
					stepDefinitions);
			if (maintenanceObject != null) {
				maintenanceRequests.add(maintenanceObject);
			}
		});

		log.info("End of scanning api requests");

		return maintenanceRequests;
	}

	/**
	 * Reasons can stack: a case with neither tags nor steps gets noTag and empty, while a case
	 * with steps tagged only "smoke" whose playbooks include just "regression" gets notInPlaybook
	 * alone.
	 */
	private MaintenanceObject analyseTestcase(TraditionalTestCase testcase, String projectId) {
		if (testcase == null)
			return null;

		List<String> reasons = new ArrayList<>();

		if (isNullOrEmpty(testcase.tags))
			reasons.add(MaintenanceReason.noTag.toString());

		if (isNullOrEmpty(testcase.steps))
			reasons.add(MaintenanceReason.empty.toString());

		// Untagged cases skip this check so that they carry noTag only, not notInPlaybook as well.
		if (!isNullOrEmpty(testcase.tags) && Arrays.stream(testcase.tags)
				.noneMatch(playbookTags::contains))
				reasons.add(MaintenanceReason.notInPlaybook.toString());

		return reasons.isEmpty() ? null
				: new MaintenanceObject(testcase.id, "Test case", testcase.title, reasons);
	}

	private MaintenanceObject analyseStepDefinition(StepDefinition stepdef) {
		List<String> reasons = new ArrayList<>();

		// Check for empty steps
		if (isNullOrEmpty(stepdef.gluecode.teststeps))
			reasons.add(MaintenanceReason.empty.toString());

		return reasons.isEmpty() ? null
				: new MaintenanceObject(stepdef.id, "Step definition", stepdef.text, reasons);
	}

	private List<MaintenanceObject> analysePom(PageObjectModel pom, String projectId,
			List<PageObjectModel> pageObjectModels, List<TraditionalTestCase> testCases,
			List<StepDefinition> stepDefinitions) {

		// A POM with neither actions nor objects yields one entry for the POM itself; otherwise
		// the POM is not reported and only its unused actions and objects are.
		if (pom.getActionList().isEmpty() && pom.getObjectList().isEmpty())
			return List.of(new MaintenanceObject(pom.getId(), "Page Object Model", pom.getTitle(),
					List.of(MaintenanceReason.empty.toString())));

		// Filled from parallel streams, so it must be thread-safe
		List<MaintenanceObject> maintenances = Collections.synchronizedList(new ArrayList<>());
		// An action counts as unused when collectPageItemUsage returns an empty list for its id
		// under the kind pageActions; objects below are checked the same way under pageObjects.
		pom.getActionList().parallelStream()
				.filter(action -> PageObjectController.collectPageItemUsage(action.getId(), "pageActions",
						pageObjectModels, testCases, stepDefinitions).isEmpty())
				.forEach(action -> maintenances.add(new MaintenanceObject(action.getId(), "Page action",
						action.getTitle(), List.of(MaintenanceReason.notUsed.toString()))));

		pom.getObjectList().parallelStream()
				.filter(object -> PageObjectController.collectPageItemUsage(object.getId(), "pageObjects",
						pageObjectModels, testCases, stepDefinitions).isEmpty())
				.forEach(object -> maintenances.add(new MaintenanceObject(object.getId(), "Page object",
						object.getTitle(), List.of(MaintenanceReason.notUsed.toString()))));

		return maintenances;
	}

	private MaintenanceObject analyseStorage(DataDrivenStorage dd, String projectId,
			List<PageObjectModel> pageObjectModels, List<TraditionalTestCase> testCases,
			List<StepDefinition> stepDefinitions) {
		List<String> reasons = new ArrayList<>();
		// A storage can get both reasons, empty when it has no run data and notUsed when no usage
		// is found.
		if (isNullOrEmpty(dd.getVariableRunDataList())) {
			reasons.add(MaintenanceReason.empty.toString());
		}
		List<ItemUsage> usageList = DataDrivenStorageController.getSheetUsages(dd.getId(), pageObjectModels,
				testCases, stepDefinitions);
		if (usageList.isEmpty()) {
			reasons.add(MaintenanceReason.notUsed.toString());
		}

		return reasons.isEmpty() ? null
				: new MaintenanceObject(dd.getId(), "Data Storage", dd.getTitle(), reasons);
	}

	private MaintenanceObject ananlyseApiRequest(Request request, String projectId,
			List<PageObjectModel> pageObjectModels, List<TraditionalTestCase> testCases,
			List<StepDefinition> stepDefinitions) {
		List<String> reasons = new ArrayList<>();
		// Requests are only checked for usage, so a flagged request always carries the single
		// reason notUsed.
		List<ItemUsage> usageListRequests = RequestRoutes.getRequestUsages(request.id, pageObjectModels,
				testCases, stepDefinitions);
		if (usageListRequests.size() == 0) {
			reasons.add(MaintenanceReason.notUsed.toString());
		}

		return reasons.isEmpty() ? null
				: new MaintenanceObject(request.id, "Api Request", request.title, reasons);
	}

	/**
	 * Serves the tags, steps and glue code step arrays of the models.
	 */
	private boolean isNullOrEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

}
