/*
 * A named set of key-value pairs that can be switched on or off through its active flag.
 */
package josf.model.datadriven;

import josf.model.KeyValuePair;

import lombok.Getter;
import lombok.Setter;

public class VariableRunData {
  @Getter
  @Setter
  boolean active;
  @Getter
  @Setter
  KeyValuePair[] data;
  @Getter
  @Setter
  String name;
}
