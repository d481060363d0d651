package josf.model.environments;

import lombok.Data;

/**
 * A named variable; its values per environment are kept as environment variables.
 */
@Data
public class Variable {
  /**
   * This id is what EnvironmentVariable.variableId refers to.
   */
  private String id;
  private String name;
}
