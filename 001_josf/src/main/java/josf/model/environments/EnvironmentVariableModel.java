/*
 * Holds a list of environment variables that starts empty; the getter returns the list itself.
 */
package josf.model.environments;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class EnvironmentVariableModel {

  @Getter
  List<EnvironmentVariable> environmentVariables = new ArrayList<>();
}
