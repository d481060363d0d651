/*
 * The three ways a row can be selected from a data sheet.
 */
package josf.model.datadriven;

public enum RowSelectionType {
  RANDOM_ROW, ROW_BY_NAME, FILTERED_ROW

}
