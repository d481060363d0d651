/*
 * Input kinds a form field can have; FormSchemaGenerator emits them lowercased.
 */
package nl.sellavik.models.forms;

public enum InputType {
    TEXT,
    PASSWORD
}
