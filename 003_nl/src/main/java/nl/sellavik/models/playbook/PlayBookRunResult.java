/*
 * Summarises a PlayBookRun into one worst status and three counters. The constructor copies the
 * run's identity fields. It then feeds every test-case step and every feature-scenario step
 * through processStep, which expands datasheet groups into their iterations and hands lists of
 * steps to resultExtraction. That consumer raises the shared result field and clears allSkipped.
 * Post-conditions marked failOnError can also raise the result, and severity is compared by Status
 * ordinal throughout, so a later-declared constant outranks an earlier one.
 */
package nl.sellavik.models.playbook;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import josf.action.Status;
import josf.model.base.PlayBookRun;
import josf.model.base.PostCondition;
import josf.model.testStep.GroupCondition;
import josf.model.testStep.TestStep;
import josf.model.testStep.TrackingGroup;

import lombok.Data;

@Data
public class PlayBookRunResult {
    
    String id;
    String playBookId;
    String name;
    String description;
    String dateTimeStamp;
    String endDateTimeStamp;
    Status result;
    boolean isCLIRun = false;
    long testCount = 0;
    long failCount = 0;
    long skipCount = 0;
    /**
     * Cleared by resultExtraction once any step with a real, non-SKIP result is seen, and read
     * only after all steps have been processed.
     */
    private boolean allSkipped = true;

    public PlayBookRunResult() {
    }

    public PlayBookRunResult(PlayBookRun run) {
        this.id = run.id;
        this.playBookId = run.playBookId;
        this.name = run.name;
        this.description = run.description;
        this.dateTimeStamp = run.dateTimeStamp;
        this.endDateTimeStamp = run.endDateTimeStamp;
        // Starts at UNDEFINED, and step statuses replace it only when their ordinal is higher. It
        // stays UNDEFINED when playListRuns is null.
        this.result = Status.UNDEFINED;

        if (run.playListRuns != null) {
            run.playListRuns.forEach((list) -> {
                list.testCases.forEach((testcase) -> {
                    if (testcase.steps != null) {
                        Arrays.asList(testcase.steps).forEach(this::processStep);

                        for (TestStep step : testcase.steps) {
                        }
                    }

                    if (testcase.postCondition != null) {
                        if (testcase.postCondition.failOnError) {
                            // The worst post-condition step status is applied only when it ranks
                            // above WARNING and above the result so far, so a WARNING from a
                            // post-condition never changes the outcome.
                            Status postConditionLevel = getResultLevelPostCondition(testcase.postCondition);
                            // Only levels above WARNING can raise the overall result
                            int postConditionFailed = postConditionLevel.compareTo(Status.WARNING);
                            if (postConditionFailed > 0 && postConditionLevel.compareTo(this.result) > 0) {
                                this.result = postConditionLevel;
                            }
                        }
                    }
                });
            });

            /* Also process the feature scenario steps */
            run.playListRuns.forEach(list -> list.features.forEach(feature -> feature.scenarios.forEach(scenario -> scenario.stepDefinitionRunDatas
                    .forEach(stepdefs -> {
                        if (stepdefs.steps != null) {
                            stepdefs.steps.forEach(this::processStep);
                        }
                    }))));

            // If no step produced a result, the run counts as skipped
            if (allSkipped && this.result == Status.UNDEFINED) {
                this.result = Status.SKIP;
            }

            // Counts test cases plus features per playlist; for example, a list with 3 test cases
            // and 2 features adds 5.
            this.testCount = run.playListRuns.stream().map(list -> list.testCases.size() + list.features.size())
                    .reduce(0, (a, b) -> a + b);
            this.skipCount = run.playListRuns.stream().map(list -> list.testCases.stream().filter(t -> t.skip).count())
                    .reduce(0L, (a, b) -> a + b);
            // A test case counts as failed when at least one step has a non-empty result ranked
            // above SKIP. Post-condition steps and feature steps do not count here.
            this.failCount = run.playListRuns.stream()
                    .map(list -> list.testCases.stream()
                            .filter(t -> t.steps != null && (Stream.of(t.steps)
                                    .filter(s -> s.result != null && !"".equals(s.result)).filter(
                                            s -> (Status.valueOf(s.result).ordinal() > Status.SKIP.ordinal())
                                    ).count()) > 0
                            ).count()
                    ).reduce(0L, (a, b) -> a + b);
        }
    }

    public static Status getResultLevelPostCondition(PostCondition postCondition) {
        if (postCondition == null) {
            return Status.UNDEFINED;
        }
        // Result text is upper-cased before lookup, so any casing of a Status name works. Steps
        // without a result are ignored, and if no step has one the method returns UNDEFINED.
        Optional<Status> sorted = Stream.of(postCondition.steps)
                .filter(step -> step.result != null)
                .map(step -> Status.valueOf(step.result.toUpperCase()))
                .max(Comparator.comparingInt(Enum::ordinal));
        return sorted.isPresent() ? sorted.get() : Status.UNDEFINED;
    }

    private void processStep(TestStep step) {
        GroupCondition optionalCondition = step.testStepGroup != null ? step.testStepGroup.groupCondition : null;
        // Only a group whose condition type is datasheet and which has iterations is expanded, and
        // then each iteration's steps are ranked instead of the step itself. Otherwise the single
        // step is ranked.
        if (optionalCondition != null && "datasheet".equals(optionalCondition.conditionType.value)
                && optionalCondition.listOfIterations != null) {
            Arrays.asList(optionalCondition.listOfIterations).forEach(this::processTrackingGroup);
        } else {
            this.resultExtraction().accept(Arrays.asList(step));
        }
    }

    private void processTrackingGroup(TrackingGroup trackingGroup) {
        this.resultExtraction().accept(Arrays.asList(trackingGroup.testSteps));
    }

    private Consumer<? super List<TestStep>> resultExtraction() {
        return (steps) -> {
            // Drops steps with no result, an undefined result in any casing, or SKIP. Every other
            // result must match a Status name exactly, because valueOf is case-sensitive here and
            // throws IllegalArgumentException otherwise.
            steps.stream()
                    .filter(step -> step.result != null && !step.result.equalsIgnoreCase("undefined")
                            && !(Status.valueOf(step.result).equals(Status.SKIP)))
                    .forEach(step -> {
                        if (!(Status.valueOf(step.result).equals(Status.SKIP))) {
                            allSkipped = false;
                        }

                        // Keeps the highest-ordinal status seen, so the order in which steps
                        // arrive does not change the final result.
                        if (Status.valueOf(step.result).ordinal() > this.result.ordinal()) {
                            this.result = Status.valueOf(step.result);
                        }
                    });
        };
    }

}
