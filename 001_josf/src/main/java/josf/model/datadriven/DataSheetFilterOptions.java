/*
 * Filter options that pair a data string with a conditional comparison.
 */
package josf.model.datadriven;

import com.fasterxml.jackson.annotation.JsonInclude;

import josf.model.datadriven.compare.ConditionalComparator;

/**
 * Jackson leaves null fields out of the JSON it writes for this object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataSheetFilterOptions {
  public String data;
  public ConditionalComparator condition;
}
