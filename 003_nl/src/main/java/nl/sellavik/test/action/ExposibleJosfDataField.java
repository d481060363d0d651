package nl.sellavik.test.action;

import josf.action.JosfDataFieldOptions;

/**
 * Exposable equivalent of JosfDataField.
 */
public class ExposibleJosfDataField {
  /**
   * The data type to be used by the action.
   */
  public String type;

  /**
   * The format accepted by the action.
   */
  public String acceptedFormat;

  /**
   * If being set then it will be used instead of the generic 'enter the data' label.
   */
  public String label;

  /**
   * When set, the dropdown button for this input field will be masked.
   */
  public boolean hidden;

  /**
   * Copies the annotation values once; the enum type is stored by its constant name so it
   * serializes as plain text.
   */
  public ExposibleJosfDataField(JosfDataFieldOptions dataFieldOptions) {
    this.type = dataFieldOptions.type().name();
    this.acceptedFormat = dataFieldOptions.acceptedFormat();
    this.label = dataFieldOptions.label();
    this.hidden = dataFieldOptions.hidden();

  }
}
