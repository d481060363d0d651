/*
 * Converts a PlayBookRun into a Testsuites model in one pass, run from the constructor, so
 * output() just returns the finished tree. Each playlist run becomes one Testsuite holding one
 * Testcase per test case and one per feature scenario. Step results decide each case's status, its
 * Failure entries and the counter it adds to. Run-wide counters and time sums are gathered while
 * the suites are built and written onto the Testsuites object after the last playlist. The text of
 * each case's steps goes into its system-out list through TestStepUtil.
 */
package cli.reporting.junit.adapter;

import cli.reporting.TestStepUtil;
import cli.reporting.junit.model.Failure;
import cli.reporting.junit.model.Testcase;
import cli.reporting.junit.model.Testsuite;
import cli.reporting.junit.model.Testsuites;

import com.google.common.util.concurrent.AtomicDouble;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import josf.model.base.PlayBookRun;
import josf.model.testStep.TestStep;

/**
 * Turning {@link josf.model.base.PlayBookRun} into {@link Testsuites}
 *
 * @see josf.model.base.PlayBookRun
 * @see Testsuites
 *
 */
public class PlaybookRunAdapter implements ReportAdapter {

    /**
     * Filled once by transform(); output() hands back this same instance, so callers share it and
     * can change it.
     */
    private Testsuites testsuites = new Testsuites();
    private PlayBookRun run;

    public PlaybookRunAdapter(PlayBookRun run) {
        this.run = run;
        // The whole conversion happens here, so the run must already be complete when the adapter
        // is built; later changes to run are not reflected.
        transform();
    }

    private void transform() {
        // Counters for Test suites
        AtomicInteger allTestsInAllSuites = new AtomicInteger();
        // The counters are atomic holders because the lambdas below can read only effectively
        // final locals and cannot reassign them.
        AtomicInteger allFailuresInAllSuites = new AtomicInteger();
        AtomicInteger allDisabledInAllSuites = new AtomicInteger();
        AtomicInteger allErrorsInAllSuites = new AtomicInteger();
        AtomicDouble allExecutionTimeMs = new AtomicDouble();

        testsuites.setName(run.name);
        run.playListRuns.forEach(list -> {
            Testsuite suite = new Testsuite();
            suite.setName(list.name);

            // Used to calculate testsuite results
            AtomicInteger numberOfExecutedTests = new AtomicInteger(list.testCases.size());
            AtomicInteger numberOfDisabledTests = new AtomicInteger();
            AtomicInteger numberOfFailedTests = new AtomicInteger();
            AtomicInteger numberOfErrorTests = new AtomicInteger();

            AtomicDouble suiteRunTime = new AtomicDouble();

            // The suite's test count starts at the number of test cases and gains one per scenario
            // of every feature, e.g. 3 test cases and 2 features with 2 scenarios each give 7.
            list.features.forEach(f -> {
                f.scenarios.forEach(s -> {
                    numberOfExecutedTests.getAndIncrement();
                });
            });
            suite.setTests(numberOfExecutedTests.get());
            // The run total is updated after every suite rather than once at the end, so it holds
            // the sum over the suites seen so far.
            testsuites.setTests(allTestsInAllSuites.addAndGet(numberOfExecutedTests.get()));

            list.testCases.forEach(testCase -> {
                AtomicBoolean isFailed = new AtomicBoolean(false);
                AtomicBoolean isPostFailed = new AtomicBoolean(false);
                boolean isDisabled = false;

                // Resets TestStepUtil's static indent before this case's steps are rendered into
                // system-out.
                TestStepUtil.resetIndent();
                Testcase testcaseResult = new Testcase();
                testcaseResult.getSystemOut().add(System.lineSeparator() + "TEST STEPS");

                boolean allStepsSkipped = true;

                // allMatch is true on an empty array, so a test case with no steps counts as all
                // skipped and ends up disabled with a skip status.
                allStepsSkipped = Arrays.stream(testCase.steps).allMatch(s -> s.result != null && s.isDisabled == false && "SKIP".equals(s.result));
                // A step with no result counts as an error unless it is disabled; FATAL, FAIL and
                // ERROR count whatever the disabled flag is.
                boolean error = Arrays.stream(testCase.steps).anyMatch(s -> (s.result == null && s.isDisabled == false) || "FATAL".equals(s.result)
                        || "FAIL".equals(s.result) || "ERROR".equals(s.result));

                // Step results set the status only when the case is neither marked skip nor fully
                // skipped; otherwise the skip status from the else branch is used, so a skipped
                // case never gets PASS or FAIL from its steps.
                if ((testCase.skip == false && !allStepsSkipped)) {
                    if (error) {
                        testcaseResult.setStatus("FAIL");
                    } else {
                        testcaseResult.setStatus("PASS");
                    }
                } else {
                    // The status is upper-cased here, and the counters below compare skipStatus
                    // ignoring case, so a value like "skip" shows as SKIP and is counted as
                    // disabled.
                    String customState = testCase.skipStatus == null ? "SKIP" : testCase.skipStatus.toUpperCase();
                    testcaseResult.setStatus(customState);
                }

                if (testCase.skip || allStepsSkipped) {
                    isDisabled = true;
                }

                // Disabled cases get neither Failure entries nor step output, but their steps are
                // still summed for time below.
                if (isDisabled == false) {

                    Arrays.asList(testCase.steps).forEach(s -> {
                        // Same failure test as the error flag above. A grouped step reports the
                        // distinct failing leaf steps of its group as one comma-joined message; if
                        // the group step itself has no result, no Failure entry is added but the
                        // case is still marked failed.
                        if (s.result == null && s.isDisabled == false || "FATAL".equals(s.result) || "FAIL".equals(s.result) || "ERROR".equals(s.result)) {
                            if (s.testStepGroup != null) {
                                Set<String> messages = new HashSet<>();
                                collectErrorStepsFromGroup(s, messages);
                                String message = String.join(",", messages);
                                if (s.result != null) {
                                    testcaseResult.getFailure().add(newFailure(s.result, message));
                                }
                            } else {
                                testcaseResult.getFailure().add(newFailure(s.result, s.toString()));
                            }
                            isFailed.set(true);
                        }
                        // Every step, failing or not, is rendered into system-out in array order.
                        testcaseResult.getSystemOut().add(System.lineSeparator() + new TestStepUtil(s).toString());
                    });
                    // Post-condition steps follow the same rules but set isPostFailed instead of
                    // isFailed, which changes the counting and the title below.
                    if (testCase.postCondition != null) {

                        Arrays.asList(testCase.postCondition.steps).forEach(s -> {
                            if (s.result == null && s.isDisabled == false || "FATAL".equals(s.result) || "FAIL".equals(s.result) || "ERROR".equals(s.result)) {
                                if (s.testStepGroup != null) {
                                    Set<String> messages = new HashSet<>();
                                    collectErrorStepsFromGroup(s, messages);
                                    String message = String.join(",", messages);
                                    if (s.result != null) {
                                        testcaseResult.getFailure().add(newFailure(s.result, message));
                                    }
                                } else {
                                    testcaseResult.getFailure().add(newFailure(s.result, s.toString()));
                                }
                                isPostFailed.set(true);

                            }

                            testcaseResult.getSystemOut().add(System.lineSeparator() + new TestStepUtil(s).toString());

                        });
                    }

                }

                AtomicDouble testExecutionTimeMs = new AtomicDouble();
                // Time covers main steps only, not post-condition steps; each step's
                // executionTimeMs is divided by 1000, so steps of 1500 and 500 give 2.0.
                Arrays.asList(testCase.steps).forEach(s -> {
                    testExecutionTimeMs.addAndGet(getExecutionTime(s) / 1000.0);
                });

                // For disabled cases, only skipStatus "SKIP" (or null) or "FAIL", in any case,
                // changes a counter. Any other value changes neither.
                if (isDisabled) {
                    if (testCase.skipStatus == null || "SKIP".equalsIgnoreCase(testCase.skipStatus)) {
                        numberOfDisabledTests.getAndIncrement();
                    } else if ("FAIL".equalsIgnoreCase(testCase.skipStatus)) {
                        numberOfFailedTests.getAndIncrement();
                    }
                } else if (isFailed.get()) {
                    numberOfFailedTests.getAndIncrement();
                } else if (isFailed.get() == false && isPostFailed.get()) {
                    // A post-condition failure with no main-step failure counts as failed only
                    // when failOnError is set; otherwise the case adds to no counter, though its
                    // Failure entries stay in the report.
                    if (testCase.postCondition.failOnError) {
                        numberOfFailedTests.getAndIncrement();
                    }
                }

                // The time is stored as the double's decimal text, e.g. 2.0.
                testcaseResult.setTime(testExecutionTimeMs.toString());
                allExecutionTimeMs.addAndGet(testExecutionTimeMs.get());
                suiteRunTime.addAndGet(testExecutionTimeMs.get());

                // Any post-condition failure changes the title, even when failOnError is false and
                // the case was not counted as failed.
                String reportTitle = isPostFailed.get() ? testCase.title + " - Post condition failed" : testCase.title;
                testcaseResult.setName(reportTitle);
                suite.getTestcase().add(testcaseResult);
            });

            // Each scenario becomes its own Testcase named from the feature and scenario titles,
            // using the same failure and output rules as test cases except where noted below.
            list.features.forEach(feature -> {

                feature.scenarios.forEach(scn -> {

                    AtomicBoolean isFailed = new AtomicBoolean(false);
                    boolean isDisabled = false;

                    TestStepUtil.resetIndent();
                    Testcase testcaseResult = new Testcase();
                    testcaseResult.getSystemOut().add(System.lineSeparator() + "TEST STEPS");

                    testcaseResult.setName(feature.title + ": " + scn.title);

                    boolean allStepsSkipped = true;

                    // A scenario is skipped only if every step of every step definition has result
                    // SKIP and is not disabled; with no step definitions allMatch is true, so the
                    // scenario is reported as SKIP and disabled.
                    allStepsSkipped = scn.stepDefinitionRunDatas.stream()
                            .allMatch(sd -> sd.steps.stream().allMatch(s -> s.result != null && s.isDisabled == false && "SKIP".equals(s.result)));

                    if (allStepsSkipped) {
                        isDisabled = true;
                    }

                    // Unlike test cases, a null result counts as an error here even on a disabled
                    // step, and the status is chosen with SKIP first, then FAIL, then PASS.
                    boolean error = scn.stepDefinitionRunDatas.stream().anyMatch(sd -> sd.steps.stream().anyMatch(
                            s -> (s.result == null || "FAIL".equals(s.result) || "ERROR".equals(s.result) || "FATAL".equals(s.result)) ? true : false));
                    testcaseResult.setStatus(allStepsSkipped ? "SKIP" : error ? "FAIL" : "PASS");

                    scn.stepDefinitionRunDatas.forEach(sd -> {
                        sd.steps.forEach(s -> {
                            if (s.result == null || "FAIL".equals(s.result) || "ERROR".equals(s.result) || "FATAL".equals(s.result)) {

                                if (s.testStepGroup != null) {
                                    Set<String> messages = new HashSet<>();
                                    collectErrorStepsFromGroup(s, messages);
                                    String message = String.join(",", messages);
                                    if (s.result != null) {
                                        testcaseResult.getFailure().add(newFailure(s.result, message));
                                    }
                                } else {
                                    testcaseResult.getFailure().add(newFailure(s.result, s.toString()));
                                }
                                isFailed.set(true);

                            }
                            testcaseResult.getSystemOut().add(System.lineSeparator() + new TestStepUtil(s).toString());

                        });
                    });

                    AtomicDouble testExecutionTimeMs = new AtomicDouble();
                    scn.stepDefinitionRunDatas.forEach(sd -> {
                        sd.steps.forEach(s -> {
                            testExecutionTimeMs.addAndGet(getExecutionTime(s) / 1000.0);
                        });
                    });
                    // Scenarios have no skip status or post condition, so each counts as disabled,
                    // failed, or neither.
                    if (isDisabled) {
                        numberOfDisabledTests.getAndIncrement();
                    } else if (isFailed.get()) {
                        numberOfFailedTests.getAndIncrement();
                    }
                    testcaseResult.setTime(testExecutionTimeMs.toString());
                    allExecutionTimeMs.addAndGet(testExecutionTimeMs.get());
                    suiteRunTime.addAndGet(testExecutionTimeMs.get());
                    suite.getTestcase().add(testcaseResult);

                });

            });

            // A suite's totals are added to the run totals only after all its test cases and
            // scenarios have been processed.
            allDisabledInAllSuites.addAndGet(numberOfDisabledTests.get());
            allFailuresInAllSuites.addAndGet(numberOfFailedTests.get());
            allErrorsInAllSuites.addAndGet(numberOfErrorTests.get());

            suite.setErrors(numberOfErrorTests.get());
            suite.setFailures(numberOfFailedTests.get());
            suite.setDisabled(numberOfDisabledTests.get());
            // Suite time is the sum of its cases' step times, in the same units as each case's
            // time.
            suite.setTime(suiteRunTime.get());

            testsuites.getTestsuite().add(suite);
        });
        // The run-wide failures, errors, disabled count and time are set once, after every
        // playlist run is converted; tests was already set per suite.
        testsuites.setFailures(allFailuresInAllSuites.get());
        testsuites.setErrors(allErrorsInAllSuites.get());
        testsuites.setDisabled(allDisabledInAllSuites.get());
        testsuites.setTime(allExecutionTimeMs.get());

    }

    /**
     * Recurses through nested groups and collects the text of leaf steps whose result is FAIL,
     * ERROR or FATAL; group steps add nothing themselves, and the set drops duplicate texts, so
     * the joined order follows HashSet iteration and is not fixed.
     */
    private void collectErrorStepsFromGroup(TestStep step, Set<String> messages) {
        if (step.testStepGroup != null) {
            for (TestStep innerStep : step.testStepGroup.testSteps) {
                collectErrorStepsFromGroup(innerStep, messages);
            }
        } else {
            if ("FAIL".equals(step.result) || "ERROR".equals(step.result) || "FATAL".equals(step.result)) {
                messages.add(step.toString());
            }
        }
    }

    private double getExecutionTime(TestStep s) {
        return s.executionTimeMs;
    }

    /**
     * Builds one JUnit failure entry whose type is the step result, which is null for a step that
     * never produced one.
     */
    private Failure newFailure(String type, String message) {
        Failure failure = new Failure();
        failure.setMessage(message);
        failure.setType(type);
        return failure;
    }

    private cli.reporting.junit.model.Error newError(String type, String message) {
        cli.reporting.junit.model.Error error = new cli.reporting.junit.model.Error();
        error.setMessage(message);
        error.setType(type);
        return error;
    }

    /**
     * Returns the tree built in the constructor without rebuilding it, so repeated calls give the
     * same object.
     */
    @Override
    public Testsuites output() {
        return testsuites;
    }

}
