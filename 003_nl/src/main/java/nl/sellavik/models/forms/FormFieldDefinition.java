/*
 * Immutable record of one form field, filled from an InputField annotation by FormSchemaGenerator.
 */
package nl.sellavik.models.forms;

public record FormFieldDefinition(String name, String label, String type, boolean required, String placeholder, int order) {
}
