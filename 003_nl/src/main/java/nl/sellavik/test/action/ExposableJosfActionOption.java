package nl.sellavik.test.action;

/**
 * Exposable equivalent of JosfActionOption.
 */
public class ExposableJosfActionOption {

  /**
   * Class or interface name (e.g. nl.sellavik.information)
   */
  public String name;

  /**
   * Description of the option.
   */
  public String description;

  /**
   * String representation of the type.
   */
  public String type;

  /**
   * When provided the end user will be able to use this as
   * a prefilled answer on the tool.
   */
  public String initialValue;
}
