package nl.sellavik.test.action;

import java.util.List;

/**
 * Exposable equivalent of JosfSubAction.
 */
public class ExposibleJosfSubAction {

  /**
   * The user friendly name used for task cards if no data field is to be added.
   */
  public String name;

  /**
   * The name used for optional references within the code to this action.
   */
  public String subActionId;

  /**
   * The description used in the action library.
   */
  public String description;

  /**
   * The list of options defined for this action.
   */
  public List<ExposableJosfActionOption> options;

  /**
   * The dataField for this action.
   * {@link nl.sellavik.test.action.ExposibleJosfDataField}
   */
  public ExposibleJosfDataField dataFieldOptions;

  /**
   * The objectField for this action.
   * {@link nl.sellavik.test.action.ExposibleJosfObjectField}
   */
  public ExposibleJosfObjectField objectFieldOptions;
}
