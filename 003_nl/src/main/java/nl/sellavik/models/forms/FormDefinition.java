/*
 * Immutable form description: an identifier plus its ordered field definitions.
 */
package nl.sellavik.models.forms;

import java.util.List;

public record FormDefinition(String formId, List<FormFieldDefinition> fields) {
}
