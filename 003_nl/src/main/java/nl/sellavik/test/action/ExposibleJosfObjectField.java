package nl.sellavik.test.action;

import josf.action.JosfObjectFieldOptions;

/**
 * Exposable equivalent of JosfObjectField.
 */
public class ExposibleJosfObjectField {
  /**
   * If being set then it will be used instead of the generic 'select the data' label.
   */
  public String label;

  /**
   * When set, the dropdown button for this input field will be masked.
   */
  public boolean hidden;

  /**
   * Copies label and hidden from the annotation options so the field can be serialized without the
   * annotation type.
   */
  public ExposibleJosfObjectField(JosfObjectFieldOptions options)  {
    this.label = options.label();
    this.hidden = options.hidden();

  }
}
