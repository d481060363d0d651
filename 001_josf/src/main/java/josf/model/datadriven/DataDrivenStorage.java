/*
 * Storable model carrying an array of variable run data, with Lombok accessors.
 */
package josf.model.datadriven;

import josf.model.StorableObjectModel;

import lombok.Getter;
import lombok.Setter;

public class DataDrivenStorage extends StorableObjectModel {
  @Getter
  @Setter
  VariableRunData[] variableRunDataList;
}
