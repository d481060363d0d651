/*
 * Unchecked exception that StepDefinitionMatcher.match throws, without a message, when no step
 * definition fits the Gherkin line.
 */
package nl.sellavik.models.gherkin.stepDefinition;

public class NoSuchStepDefinitionFoundException extends RuntimeException {

    public NoSuchStepDefinitionFoundException() {
    }

    public NoSuchStepDefinitionFoundException(String message) {
        super(message);
    }

    public NoSuchStepDefinitionFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchStepDefinitionFoundException(Throwable cause) {
        super(cause);
    }

}
