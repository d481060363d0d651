/*
 * Turns a tree of test steps into one flat list in depth-first order, with each step placed before
 * the steps it contains. A group adds its inner steps, then its condition step, then its
 * else-clause steps; an API request step adds the steps of its latest attempt. Nested lists are
 * flattened by recursion.
 */
package josf.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.vertx.core.json.EncodeException;
import io.vertx.core.json.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import josf.model.testStep.PreviousApiRequestAttempt;
import josf.model.testStep.TestStep;

public class StepFlattener {
    private static final Logger LOG = Logger.getLogger(StepFlattener.class.getName());
    /**
     * Only static helpers, so no instances.
     */
    private StepFlattener() {}


    public static List<TestStep> flattenAllSteps(TestStep[] steps) {
        return flattenAllSteps(Arrays.asList(steps));
    }


    public static List<TestStep> flattenAllSteps(List<TestStep> steps){
        List<TestStep> list = new ArrayList<TestStep>();
        // A null list gives an empty list; null elements are kept in the output, and isGroup and
        // isApiRequest return false for them.
        if (steps == null) {
            return list;
        }
        for (TestStep step : steps) {
            list.add(step);
            if (isGroup(step)) {
                list.addAll(flattenAllSteps(step.testStepGroup.testSteps));

                if (step.testStepGroup.groupCondition != null) {
                    if (step.testStepGroup.groupCondition.conditionType.value.equals("teststep")) {
                        try {
                            // The condition is encoded to JSON and parsed back into a TestStep, a
                            // new object rather than one from the tree, and is added without
                            // flattening its own contents; on failure it is left out with a
                            // warning. For group A holding B and C, condition step X and else step
                            // D, the output is A, B, C, X, D.
                            TestStep conditionalStep = ObjectMapper.getMapper().readValue(Json.encode(step.testStepGroup.groupCondition.condition), TestStep.class);
                            list.add(conditionalStep);
                        } catch (JsonProcessingException | EncodeException e) {
                            LOG.warn("Failed to deserialize conditional step in group", e);
                        }
                    }
                    if (step.testStepGroup.groupCondition.elseClause != null && step.testStepGroup.groupCondition.elseClause.testSteps != null) {
                        list.addAll(flattenAllSteps(step.testStepGroup.groupCondition.elseClause.testSteps));
                    }
                }
            }

            if (isApiRequest(step) && step.apiAction.getAttempts() != null && !step.apiAction.getAttempts().isEmpty()) {
                // Only the last attempt's steps are added; earlier attempts are ignored.
                PreviousApiRequestAttempt lastAttempt = step.apiAction.getAttempts().get(step.apiAction.getAttempts().size() - 1);
                if (lastAttempt != null && lastAttempt.getTestSteps() != null) {
                    list.addAll(flattenAllSteps(lastAttempt.getTestSteps()));
                }
            }
        }
        return list;
    }


    private static boolean isGroup(TestStep step) {
        if (step == null) {
            return false;
        }
        return step.testStepGroup != null;
    }

    private static boolean isApiRequest(TestStep step) {
        if (step == null) {
            return false;
        }
        return step.apiAction != null;
    }
}
