/*
 * Unchecked exception with no fields of its own; each constructor only forwards its message and
 * cause to RuntimeException.
 */
package nl.sellavik.models.gherkin.stepDefinition;

public class MalformedStepDefinitionException extends RuntimeException {

    public MalformedStepDefinitionException() {
    }

    public MalformedStepDefinitionException(String message) {
        super(message);
    }

    public MalformedStepDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }

    public MalformedStepDefinitionException(Throwable cause) {
        super(cause);
    }

}
