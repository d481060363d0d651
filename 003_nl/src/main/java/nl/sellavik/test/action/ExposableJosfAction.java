package nl.sellavik.test.action;

import java.util.List;

/**
 * Exposable equivalent of JOSFAction.
 */
public class ExposableJosfAction {

  public String name;

  public String actionId;

  public boolean requiresLicence;

  /**
   * Card definition used in AIO.
   */
  public List<ExposibleJosfSubAction> subActions;

  /**
   * Description of the action.
   */
  public String description;

  /**
   * The name of the action pack the action comes from.
   */
  public String actionPack;

  /**
   * A category both for the AIO GUI and for the search criteria.
   */
  public String category;

  /**
   * Version number.
   */
  public int version;

  /**
   * Initial icon.
   */
  public String icon;
    /**
     * Accessor used as the grouping key and in the pack ordering in TestActionTranslator.
     */
    public String actionPack() { return actionPack; }
}
