package josf.model.environments;

import lombok.Data;

/**
 * The value of one variable within one environment.
 */
@Data
public class EnvironmentVariable {
  private String id;
  /**
   * environmentId and variableId link this value to an Environment and a Variable.
   */
  private String environmentId;
  private String variableId;
  private String value;
}
