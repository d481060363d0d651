/*
 * Runs a playbook from the command line. After a license check, it finds the playbook by ID or
 * name over the HTTP API and unlocks project secrets if a password was given. It then opens the
 * run page in a headless Chrome or Edge driver and polls that page's code element for a JSON
 * RunResult until its status is "done". Next it restores the browser setting, fetches the full run
 * record, saves it as JSON and as a JUnit XML report, and prints a table with one status per
 * scenario and per test case. Errors inside runPlaybook become ActionExceptions in actionResult,
 * tagged with the last failReason, instead of propagating.
 */
package action.type;

import action.ActionException;
import action.ArgumentNames;
import action.CLIAction;
import action.HTTPAction;

import cli.reporting.ResultTable;
import cli.reporting.RunResult;
import cli.reporting.junit.FileReporter;
import cli.reporting.junit.adapter.PlaybookRunAdapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;

import config.Configuration;
import config.ConfigurationItem;

import io.restassured.RestAssured;
import io.restassured.config.ObjectMapperConfig;
import io.restassured.response.Response;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import josf.action.Status;
import josf.model.base.PlayBookRun;
import josf.model.base.PlayListRun;
import josf.model.base.Playbook;
import josf.model.base.TraditionalTestCase;
import josf.model.environments.Environment;
import josf.model.environments.EnvironmentsModel;
import josf.model.gherkin.RanFeature;
import josf.model.gherkin.RanScenario;
import josf.model.gherkin.StepDefinitionRunData;
import josf.model.pageObjects.PageObjectModel;
import josf.model.testStep.TestStep;
import josf.model.testStep.TestStepGroup;
import josf.model.testStep.TrackingGroup;
import josf.test.TestPreferences;
import josf.util.ObjectMapper;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeDriverService;
import org.openqa.selenium.edge.EdgeOptions;

/**
 * Both "--run" and "-r" on the command line select this action.
 */
@ArgumentNames({"--run", "-r"})
public class Run extends HTTPAction implements CLIAction {
  // Base URI read once per instance and used as the prefix of the run page URL built in
  // runPlaybook.
  private String JOSF_APP_URL = Configuration.get(ConfigurationItem.JOSF_APP_URI);
  // This exact instance is what the RestAssured factory lambda in execute returns, so the
  // configure calls in runPlaybook also change how RestAssured deserializes response bodies
  // afterwards.
  private com.fasterxml.jackson.databind.ObjectMapper mapper = josf.util.ObjectMapper.getMapper();

  // Maps each actionId and subActionId to its display name. It is filled from /api/action/ just
  // before report parsing and replaced with an empty map at the end of every runPlaybook call, so
  // code outside this class can read it only during a run.
  public static HashMap<String, String> actionNames = new HashMap<>();
  public static List<PageObjectModel> pages = new ArrayList<>();

  @Override
  public void execute() {
    // setup rest assured with the shared mapper object
    RestAssured.config = RestAssured.config().objectMapperConfig(ObjectMapperConfig.objectMapperConfig().jackson2ObjectMapperFactory((cls, charset) -> {
      return mapper;
    }));


    // check license
    log.info("Checking license...");
    // A switch on a null String throws NullPointerException, so a missing option becomes "" and
    // falls to the default branch, which reports it as unsupported.
    if (cliOption.option == null)
      cliOption.option = ""; // if there are no options available, set it to this value to trigger the not implemented option exception

    Verify verify = new Verify();
    // Only a licensed run reaches the playbook logic; otherwise the verifier's exceptions become
    // this action's result.
    if (verify.isLicenced()) { // if licensed
      // run playbooks, main run action
      switch (cliOption.option) {
        case "playbook": { // only supports playbooks for the moment
          // Strips every single quote, backtick and double quote anywhere in the value, so
          // `'my-pb'` and "my-pb" both become my-pb.
          String nameOrId = cliOption.value.replaceAll("['`\"]", "");
          Map<String, String> settingsMap = cliOption.settings;

          StringBuilder activeSettings = new StringBuilder();
          activeSettings.append("\nActive settings:\n");
          // Logs each setting on its own line, but masks the value of secretsPassword as ***** so
          // the password never reaches the log.
          settingsMap.forEach((key, value) -> {
            if ("secretsPassword".equals(key)) {
              activeSettings.append(" - ").append(key).append(": ").append("*****").append("\n");
            } else {
              activeSettings.append(" - ").append(key).append(": ").append(value).append("\n");
            }
          });

          log.info(activeSettings.toString());
          // Throws IllegalArgumentException when nothing matches; that happens outside
          // runPlaybook's catch, so it leaves execute uncaught.
          Playbook playbook = getPlaybook(nameOrId);

          String retryCountOption = settingsMap.get("retryCount");
          // Defaults to 0 retries; a non-numeric value throws NumberFormatException here, before
          // any run starts.
          int retryCount = retryCountOption != null ? Integer.parseInt(retryCountOption) : 0;

          String testTimeoutInMinutesOption = settingsMap.get("testTimeoutInMinutes");
          // Defaults to 15 minutes; both numbers are only embedded in the run page URL, not
          // enforced locally.
          int testTimeoutInMinutes = testTimeoutInMinutesOption != null ? Integer.parseInt(testTimeoutInMinutesOption) : 15;

          String secretsPassword = settingsMap.get("secretsPassword");

          // Unlocking is attempted only when a password was supplied.
          if (secretsPassword != null) {
            this.unlockProject(secretsPassword);
          }

          // The whole settings map is passed along so runPlaybook can read the "engine" setting.
          this.runPlaybook(playbook, settingsMap.get("environment"), settingsMap.get("browser"), retryCount, testTimeoutInMinutes, settingsMap); // start a playbook
          break;
        }
        default:
          actionResult.addException(new ActionException(String.format("The option `%s` is not supported.", cliOption.option)));
      }
    } else { // if not licensed
      // Copy all exceptions from the verify action to this action
      verify.getResult().getActionExceptions().forEach(t -> this.actionResult.addException(t));
    }
  }

  // unlocks the project secrets by sending the password in base64 format
  // to /api/security/unlock/${pid}
  private boolean unlockProject(String secretsPassword) {
    // The password bytes use the platform default charset before encoding; for example "abc"
    // encodes to "YWJj".
    String encodedPassword = new String(Base64.getEncoder().encode(secretsPassword.getBytes()));
    String projectId = Configuration.getProjectId();
    Response response = this.post("/api/security/unlock/" + projectId, encodedPassword);
    // Any status other than 200 counts as a failed unlock.
    return response.statusCode() == 200;
  }

  // get a playbook by name or id
  private Playbook getPlaybook(String nameOrId) {
    // list all playbooks, find the correct one
    List<Playbook> playbooks = Arrays.asList(get("api/playbook").getBody().as(Playbook[].class));
    // find first by id, else find by name
    Optional<Playbook> found = playbooks.parallelStream().filter((playbook) -> playbook.getId().equalsIgnoreCase(nameOrId)).findFirst();
    if (found.isPresent()) {
      return found.get();
    } else {
      found = playbooks.parallelStream().filter((playbook) -> playbook.getName().equalsIgnoreCase(nameOrId)).findFirst();
      if (found.isPresent()) {
        return found.get();
      }
    }
    // Reached only when neither an ID nor a name matched.
    throw new IllegalArgumentException("Playbook with name or ID not found");
  }

  // helper method to run a given playbook
  private void runPlaybook(Playbook playbook, String environmentName, String browserName, int retryCount, int testTimeoutInMinutes, Map<String, String> settingsMap) { // start a playbook
    // Extra fields in the RunResult and PlayBookRun JSON are ignored instead of causing a parse
    // error.
    this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    this.mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);

    boolean waitForCompletion = false;
    // Milliseconds to sleep between polls of the run page.
    int pollingInterval = 1000;

    // failReason is reassigned before each phase, so the catch at the end reports the phase in
    // which the error happened.
    String failReason = "Error running the playbook with id " + playbook.getId();
    // Holds the browser from the project settings so it can be restored. It stays null until
    // settings are read, which is why the catch checks it before restoring.
    String currentBrowserName = null;
    try {
      String playbookName = playbook.getName();
      if (playbookName == null)
        throw new IllegalArgumentException("Playbook with id/name `" + playbook.getId() + "` not found");

      log.info("Verifying settings");
      // check settings (we might need to update the environment)
      failReason = "Settings file not found";
      Response settingsRequest = get("/api/settings");
      // RestAssured throws AssertionError on a non-200 status; the catch below handles Throwable,
      // so this still becomes an ActionException.
      settingsRequest.then().statusCode(200);
      // check if we need to update the base url
      TestPreferences projectPreferences = settingsRequest.getBody().as(TestPreferences.class);

      // create a blank preferences object for the run
      TestPreferences preferences = new TestPreferences();
      // Null when no environment name was given or when no environment has exactly that name.
      preferences.activeEnvironmentId = this.getEnvironmentByName(environmentName);

      // update the browser so we can launch the right one
      currentBrowserName = projectPreferences.webAUTPreferences.browser;
      if (browserName != null) {
        // This overwrites the browser in the server-side project settings, so it must be undone
        // after the run or in the catch.
        this.setBrowserName(browserName);
      }

      if (preferences.activeEnvironmentId != null) {
        log.info(String.format("Using environment '%s' (%s)", environmentName, preferences.activeEnvironmentId));
        // With retryCount 2 and a timeout of 15 this yields
        // <app>/josf-app/#/playbook/run/2/15/<projectId>/<playbookId>/<environmentId>.
        preferences.baseUrl = String.format("%s/josf-app/#/playbook/run/%s/%s/%s/%s/%s", JOSF_APP_URL, retryCount, testTimeoutInMinutes, Configuration.getProjectId(), playbook.getId(), preferences.activeEnvironmentId);
      } else {
        // Same URL without the environment segment, so the page uses its own default environment.
        preferences.baseUrl = String.format("%s/josf-app/#/playbook/run/%s/%s/%s/%s", JOSF_APP_URL, retryCount, testTimeoutInMinutes, Configuration.getProjectId(), playbook.getId());
      }

      // start the run
      String engineType = settingsMap.get("engine");
      if (engineType == null) {
        engineType = "chrome";
      }

      // "edge" selects Edge; any other value, including the default "chrome", selects Chrome.
      WebDriver driver = this.getDriver(projectPreferences, engineType);

      RunResult result = new RunResult();
      // Loading this URL in the browser is what starts the playbook run; the result is later read
      // back from the same page.
      driver.get(preferences.baseUrl);

      // log the start of the run
      log.info("Starting: " + preferences.baseUrl);
      log.info("Playbook `" + playbookName + "` (" + playbook.getId() + ") is currently running... Polling for completion");
      failReason = "Error while polling for playbook completion";
      /*
       * Now we poll every second for the status of the run. When the status is
       * done, we stop polling.
       */
      boolean polling = true;

      // The loop has no timeout of its own and ends only when the status is "done" or something
      // throws.
      while (polling) {
        try {
          // Because of the 2 second implicit wait set in getDriver, a missing element costs up to
          // 2 seconds before NoSuchElementException, plus the 1 second sleep.
          WebElement elem = driver.findElement(By.xpath("//code"));
          String runResultRaw = elem.getAttribute("textContent");
          // An empty code element means the page has not published a result yet.
          if (runResultRaw == null || runResultRaw.isBlank()) {
            Thread.sleep(pollingInterval);
            continue;
          }

          // Invalid JSON is not caught here; it ends the run through the outer catch with the
          // polling failReason.
          result = this.mapper.readValue(runResultRaw, RunResult.class);
        } catch (NoSuchElementException e) {
          Thread.sleep(pollingInterval);
          continue;
        } catch (StaleElementReferenceException et) {
          Thread.sleep(pollingInterval);
          continue;
        }

        // We check if the run is done
        if (result.getStatus().equals("done")) {
          polling = false;
          log.info("Run completed!");
        } else {
          Thread.sleep(pollingInterval);
        }
      }

      // close the browser
      driver.quit();

      // Restores the browser read from the project settings before the run. If anything above
      // throws, the catch below performs this reset instead.
      if (browserName != null) {
        // Restores the browser that was active before the override.
        this.setBrowserName(currentBrowserName);
      }

      ResultTable table = new ResultTable();

      // Without a run id no report files are written, and the table below is printed with no rows.
      if (result.getRunId() != null) {
        // Both static lookups are loaded before the report is adapted and are cleared again at the
        // end of runPlaybook.
        actionNames = this.getJosfActions();
        pages = this.getPages();

        Response run = get(String.format("/api/playbook-run/%s/%s", playbook.getId(), result.getRunId()));

        // output the run as Json
        failReason = "Unable to parse report";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // A 14-digit timestamp to the second; two runs within the same second produce the same
        // file names, and Files.write truncates the existing file.
        String dateTime = LocalDateTime.now().format(formatter);

        log.info("writing run report (json)");
        // Writes the raw run JSON to the current working directory; the returned path is read back
        // immediately below.
        Path p = Files.write(Paths.get(dateTime + "-playbook-run.json"), Collections.singleton(run.getBody().asString()));

        // reads the run file data to an adapter that then will be used to write to a new file
        log.info("writing junit report (xml)");
        // Parses the saved file rather than the response, so the report matches exactly what was
        // written to disk.
        PlayBookRun playBookRun = this.mapper.readValue(Files.readAllBytes(p), PlayBookRun.class);

        log.info("Adapting...");
        PlaybookRunAdapter adapter = new PlaybookRunAdapter(playBookRun);

        // using a reporter and converting the adapter to a file
        log.info("Reporting...");
        // The adapter turns the run into report data that the reporter serializes.
        FileReporter reporter = new FileReporter(adapter.output());

        // writing to a file
        failReason = "Unable to write report";
        log.info("Writing...");
        reporter.writeToFile(new File(dateTime + "-junit-report.xml"));

        failReason = "Unable to check test results";
        log.info("Parsing...");

        // ! filter the scenarios and test cases !
        // ? scenarios
        // ? tests
        playBookRun.playListRuns.forEach((PlayListRun playList) -> {
          // ? scenarios
          playList.features.forEach((RanFeature feature) -> {
            // Each scenario is reported FAIL if any step errored, SKIP if every step definition
            // was entirely skipped, and PASS otherwise.
            feature.scenarios.forEach((RanScenario scenario) -> {// each scenario
              // The break below only leaves the step loop; later step definitions are still
              // visited so each one adds a skip entry.
              boolean hasError1 = false;
              boolean scenarioSkipped = false;
              List<Boolean> stepDefinitionSkipped = new ArrayList<>();

              for (StepDefinitionRunData sd: scenario.stepDefinitionRunDatas) { // each stepDefinitionRunDatas
                for (TestStep group : sd.steps) { // each branch (steps)
                  hasError1 = hasError1 || this.isError(group);

                  if (hasError1)
                    break;
                }

                // stepSkipped also counts steps with no result, so a step definition whose steps
                // never ran counts as skipped.
                long size1 = sd.steps.stream().filter(this::stepSkipped).count();
                // if the stepdefinition is skipped -> true
                stepDefinitionSkipped.add(size1 == sd.steps.size());
              }

              // allMatch on an empty list is true, so a scenario with no step definitions is
              // reported as SKIP.
              scenarioSkipped = stepDefinitionSkipped.stream().allMatch(skipped -> skipped == true);

              // reporting
              if (hasError1) {
                table.addReport(Status.FAIL, scenario.title); // add report
              } else {
                if (scenarioSkipped) {
                  table.addReport(Status.SKIP, scenario.title);
                } else {
                  table.addReport(Status.PASS, scenario.title);
                }
              }
            });
          });

          // ? tests
          for (TraditionalTestCase testCase : playList.testCases) {
            // The loop stops at the first erroring step, so hasError ends true exactly when some
            // step errored.
            boolean hasError = false;
            boolean allSkipped = false;
            boolean postHasError = false;

            for (TestStep step : testCase.steps) {
              hasError = this.isError(step);
              if (hasError)
                break;
            }

            // A post condition is optional; without one postHasError stays false.
            if (testCase.postCondition != null) {
              for (TestStep step : testCase.postCondition.steps) {
                postHasError = this.isError(step);
                if (postHasError) {
                  break;
                }
              }
            }

            // Uses the same skip rule as scenarios; an empty steps array also makes allSkipped
            // true.
            long size = Arrays.asList(testCase.steps).stream().filter(this::stepSkipped).count();

            if (size == testCase.steps.length)
              allSkipped = true;

            // The title marks a failed post condition even when the main steps also failed.
            String reportTitle = postHasError ? testCase.title + " - Post condition failed" : testCase.title;

            if (hasError) {
              table.addReport(Status.FAIL, reportTitle);
            } else if (!hasError && postHasError) {
              if (testCase.postCondition.failOnError) {
                table.addReport(Status.FAIL, reportTitle);
              } else {
                table.addReport(Status.WARNING, reportTitle);
              }
            } else {
              if (testCase.skip || allSkipped) {
                // skipStatus is upper-cased and looked up as a Status name. An unknown name throws
                // IllegalArgumentException, which ends the run with the failReason "Unable to
                // check test results".
                Status customState = testCase.skipStatus == null ? Status.SKIP : Status.valueOf(testCase.skipStatus.toUpperCase());

                table.addReport(customState, reportTitle);
              } else {
                table.addReport(Status.PASS, reportTitle);
              }
            }
          }
        });

        log.info("Results parsed");
        // From here only logging and table printing remain, so this reason is used only if those
        // throw.
        failReason = "The test run has failures";
      }

      log.info("Test run completed\n");

      table.printResultTable();
    } catch (Throwable error) {
      // Catches every Throwable, Errors included, and records it with the current failReason.
      actionResult.addException(new ActionException(failReason, error));
      // Restores the browser only if this run overrode it and the original value had already been
      // read.
      if (browserName != null && currentBrowserName != null) {
        this.setBrowserName(currentBrowserName);
      }
    }
    // Both statics are reset after every run, whether or not it succeeded.
    pages = new ArrayList<>();
    actionNames = new HashMap<>();
  }

  // The response is an object of action packs, each an array of actions with an optional
  // subActions array. Actions and sub-actions are flattened into one id-to-name map, and a
  // repeated id keeps the last name seen. getString throws JSONException when actionId,
  // subActionId or name is missing.
  private HashMap<String, String> getJosfActions() {
    HashMap<String, String> actionNames = new HashMap<>();

    Response response = get("/api/action/");
    String jsonResponseString = response.getBody().asString();
    
    JSONObject jsonResponse = new JSONObject(jsonResponseString);
    Iterator<String> keys = jsonResponse.keys();
    
    while (keys.hasNext()) {
      String key = keys.next();
      JSONArray actionPack = jsonResponse.getJSONArray(key);
      
      actionPack.forEach(actionObj -> {
        JSONObject action = (JSONObject) actionObj; 
        String actionId = action.getString("actionId");
        String actionName = action.getString("name");
        actionNames.put(actionId, actionName);
        
        // optJSONArray returns null when subActions is absent or not an array, so those actions
        // add only their own entry.
        JSONArray subActions = action.optJSONArray("subActions");
        if (subActions != null) {
            for (Object subObj : subActions) {
              JSONObject subAction = (JSONObject) subObj;
              String subActionId = subAction.getString("subActionId");
              String subActionName = subAction.getString("name");
              actionNames.put(subActionId, subActionName);
            }
        }
      });
    }

    return actionNames;
  }

  // retrieve all page objects
  private List<PageObjectModel> getPages() {
    try {
      // A parse failure is logged and an empty list is returned instead, so reporting continues
      // without page objects.
      return Arrays.asList(josf.util.ObjectMapper.getMapper().readValue(this.get("/api/page-object").asString(), PageObjectModel[].class));
    } catch (JsonMappingException e) {
      log.error(e);
    } catch (JsonProcessingException e) {
      log.error(e);
    }
    return Arrays.asList();
  }

  // checks a group for failed steps; datasheet groups are checked per iteration
  private boolean hasGroupError(TestStepGroup group) {
    // A group without a complete condition is checked directly over its testSteps, and the first
    // erroring step returns true.
    if (group == null || (group.groupCondition == null || group.groupCondition.conditionType == null || group.groupCondition.listOfIterations == null)) {
      for (TestStep step : group.testSteps) {
        if (this.isError(step)) {
          return true;
        }
      }
    } else {
      String value = group.groupCondition.conditionType.value;

      // handle a datasheet type
      if (value != null && "datasheet".equals(value)) {
        for (TrackingGroup trackingGroup : group.groupCondition.listOfIterations) {
          for (TestStep step : trackingGroup.testSteps) {
            if (this.isError(step)) {
              return true;
            }
          }
        }
      }
      // ? other condition types are not checked
    }
    return false;
  }

  // Each entry becomes a new line with two leading spaces, then the name, a colon, two spaces and
  // the value.
  private String printEnvironmentVariables(Map<String, String> variables) {
    StringBuilder vars = new StringBuilder();
    variables.forEach((var, val) -> {
      vars.append("\n  " + var + ":  " + val);
    });
    return vars.toString();
  }

  // A step counts as skipped when it did not error and its result is either "SKIP" or missing;
  // "PASS" gives false, and so does "FAIL", through isError.
  private boolean stepSkipped(TestStep s) {
    if (this.isError(s))
      return false;

    if (s.result != null) {
      if (!s.result.equals("SKIP"))
        return false;
      else
        return true;
    } 
    return true;
  }

  // Only the exact, case-sensitive results FATAL, FAIL and ERROR count as errors; a null step or
  // null result is not an error.
  private boolean isError(TestStep s) {
    if (s != null && s.result != null)
      return s.result.equals("FATAL") || 
              s.result.equals("FAIL") || 
              s.result.equals("ERROR");
    return false;
  }

  private String getHeadlessBrowser() {
    return "Headless Chrome";
  }

  // helper method
  private String getBrowserName() {
    // Reads the browser currently stored in the server's project settings.
    return get("/api/settings").getBody().as(TestPreferences.class).webAUTPreferences.browser;
  }

  private void setBrowserName(String browserName) {
    // Reads the full settings, changes only the browser and writes the whole object back. A
    // serialization failure is only logged, so the caller carries on as if the change was made.
    TestPreferences currentPreferences = get("/api/settings").getBody().as(TestPreferences.class);
    currentPreferences.webAUTPreferences.browser = browserName;

    try {
      put("/api/settings", josf.util.ObjectMapper.getMapper().writeValueAsString(currentPreferences));
    } catch (JsonProcessingException e) {
      log.error("There was an error during the configuration of the browser to " + browserName);
    }
  }

  // helper method to get the environment id by name
  private String getEnvironmentByName(String name) throws JsonProcessingException {
    // if null, this means the execution doesn't have environment specified, which means it will default to the one in the settings
    if (name == null)
      return name;

    String response = get("/api/environment").getBody().asString();
    // An AtomicReference is used as a mutable holder because the lambda below can only capture
    // effectively final variables.
    final AtomicReference<String> id = new AtomicReference<>();
    id.set(null);

    EnvironmentsModel environments = mapper.readValue(response, EnvironmentsModel.class);
    // The match is exact and case-sensitive. Every environment is visited, so when several share a
    // name the last one's id is returned.
    environments.getEnvironments().forEach((Environment environment) -> {
      if (environment.getName().equals(name)) {
        id.set(environment.getId());
      }
    });

    return id.get();
  }

  public WebDriver getDriver(TestPreferences projectPreferences, String engine) throws ClassNotFoundException, URISyntaxException {
    WebDriver driver = null;

    switch (engine) {
      case "edge":
        log.info("Using edge as the engine");

        EdgeOptions optionsEdge = new EdgeOptions();
        // Both engines get the same arguments: headless, a fixed 1800x900 window, sandbox and GPU
        // off, and shared memory use disabled.
        optionsEdge.addArguments(Arrays.asList(
          "--headless",
          "--remote-allow-origins=*",
          "--window-size=1800,900",
          "--no-sandbox",
          "--disable-browser-side-navigation",
          "--disable-dev-shm-usage",
          "--disable-gpu",
          "--disable-search-engine-choice-screen",
          "enable-automation"
        ));

        // When driver downloads are off, a driver binary next to the installation is used;
        // otherwise the driver constructor is left to find a driver itself.
        if (!projectPreferences.webAUTPreferences.downloadDrivers) {
          log.info("Looking for edgedriver...");
          /*
           * Locate the driver relative to the location of the CLI class
           */
          String cliLocation = new File(Class.forName("CLI").getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
          Path driverDir = Paths.get(cliLocation).toAbsolutePath().getParent().getParent().resolve("api").resolve("web-drivers");
  
          String extension = SystemUtils.IS_OS_WINDOWS ? ".exe" : "";
          driverDir = driverDir.resolve("msedgedriver" + extension);
  
          log.info(String.format("Looking for edgedriver: %s", driverDir.toAbsolutePath()));
  
          EdgeDriverService edgeDriverService = new EdgeDriverService.Builder()
            .usingDriverExecutable(driverDir.toFile()).build();
  
          driver = new EdgeDriver(edgeDriverService, optionsEdge);
        } else {
          driver = new EdgeDriver(optionsEdge);
        }
        break;

      default:
        log.info("Using chrome as the engine");
    
        ChromeOptions optionsChrome = new ChromeOptions();
        optionsChrome.addArguments(Arrays.asList(
          "--headless",
          "--remote-allow-origins=*",
          "--window-size=1800,900",
          "--no-sandbox",
          "--disable-browser-side-navigation",
          "--disable-dev-shm-usage",
          "--disable-gpu",
          "--disable-search-engine-choice-screen",
          "enable-automation"
        ));
        
        if (!projectPreferences.webAUTPreferences.downloadDrivers) {
          log.info("Looking for chromedriver...");
          /*
           * Locate the driver relative to the location of the CLI class
           */
          String cliLocation = new File(Class.forName("CLI").getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
          // Same two-parents-up resolution as for Edge, ending at api/web-drivers/chromedriver,
          // with .exe on Windows.
          Path driverDir = Paths.get(cliLocation).toAbsolutePath().getParent().getParent().resolve("api").resolve("web-drivers");
  
          String extension = SystemUtils.IS_OS_WINDOWS ? ".exe" : "";
          driverDir = driverDir.resolve("chromedriver" + extension);
  
          log.info(String.format("Looking for chromedriver: %s", driverDir.toAbsolutePath()));
  
          ChromeDriverService chromeDriverService = new ChromeDriverService.Builder()
            .usingDriverExecutable(driverDir.toFile()).build();
    
          driver = new ChromeDriver(chromeDriverService, optionsChrome);
        } else {
          driver = new ChromeDriver(optionsChrome);
        }
        break;
    }

    // This implicit wait applies to every findElement on the driver, including each poll in
    // runPlaybook.
    driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(2));
    return driver;
  }

  @Override
  public String getHelp() {
    return "Usages: josf --run playbook my-pb-id\n"
      + "        josf -r playbook my-pb-id \n"
      + "        josf -r playbook my-pb-id environment \'my environment\'\n"
      + "        josf -r playbook my-pb-id browser \'my configured browser\'\n\n"
      + "OPTION                 IDENTIFIER                              DESCRIPTION\n"
      + "playbook               your playbook ID                        Starts the run of a given playbook\n"
      + "project                Name of the project                     Name of the project, listed in the workspace file\n"
      + "projectPath            Path of the project                     The path to the project folder. \n"
      + "                                                               Use projectPath to include the project in the workspace file and directly use it. \n"
      + "                                                               A GUID will be generated as project name\n"
      + "environment (OPTIONAL) your configured environment             Sets the current running environment to this setting\n"
      + "                                                               and resets it when the run completes\n"
      + "browser (OPTIONAL)     your configured browser display name    Sets the used browser to this setting\n"
      + "                                                               and resets it when the run completes\n\n"
      + "Notes:\n"
      + "When using quotes, use `(backtick), \'(single quotes) or \"(double quotes) (escaping quotes may apply as it is platform dependent)\n"
      + "After start, it will poll for every 10 seconds, until the run is completed\n";
  }
}
