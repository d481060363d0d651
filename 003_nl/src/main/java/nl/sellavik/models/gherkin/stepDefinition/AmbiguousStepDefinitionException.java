/*
 * Unchecked exception thrown by StepDefinitionMatcher when a Gherkin line fits more than one step
 * definition; it can carry the matching definitions.
 */
package nl.sellavik.models.gherkin.stepDefinition;

import java.util.List;

import josf.model.gherkin.StepDefinition;
import lombok.Getter;

public class AmbiguousStepDefinitionException extends RuntimeException {

    /**
     * Set only by the list constructor; every other constructor leaves it null, and the getter
     * returns the list as given.
     */
    @Getter
    private List<StepDefinition> ambiguousStepDefinitions;

    public AmbiguousStepDefinitionException() {
    }

    public AmbiguousStepDefinitionException(List<StepDefinition> ambiguousStepDefinitions) {
        this.ambiguousStepDefinitions = ambiguousStepDefinitions;
    }

    public AmbiguousStepDefinitionException(String message) {
        super(message);
    }

    public AmbiguousStepDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }

    public AmbiguousStepDefinitionException(Throwable cause) {
        super(cause);
    }

}
