/*
 * Holds a list of variables that starts empty; the getter returns the list itself.
 */
package josf.model.environments;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class VariablesModel {
  @Getter
  List<Variable> variables = new ArrayList<>();
}
