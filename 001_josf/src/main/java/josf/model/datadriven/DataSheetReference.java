/*
 * Refers to a data sheet by ID, with a row selection mode, filter options and the variables used.
 */
package josf.model.datadriven;

import josf.model.KeyValuePair;

public class DataSheetReference {
  public String dataSheetReferenceID;
  public RowSelectionType rowSelectionType;
  public DataSheetFilterOptions filterOptions;
  public KeyValuePair[] usedVariables;
}
