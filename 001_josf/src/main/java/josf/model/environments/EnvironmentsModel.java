/*
 * Holds a list of environments that starts empty; the getter returns the list itself.
 */
package josf.model.environments;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class EnvironmentsModel {

  @Getter
  List<Environment> environments = new ArrayList<>();
}
