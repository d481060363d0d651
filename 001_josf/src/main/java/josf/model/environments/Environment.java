package josf.model.environments;

import lombok.Data;

/**
 * A named environment of the project; its id links the environment variables to it.
 */
@Data
public class Environment {
  /**
   * EnvironmentVariable.environmentId holds this id to link values to the environment.
   */
  private String id;
  private String name;
}
