/*
 * Holds two string operands and a comparator label, and maps that label to a Comparator
 * implementation; isSuccessful and message are plain fields that nothing here sets.
 */
package josf.model.datadriven.compare;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ConditionalComparator {
  public String first;
  public String second;
  public String comparator;
  public boolean isSuccessful;
  public String message;

  /**
   * Excluded from JSON so Jackson does not treat it as a comparatorType property. Each call
   * returns a new instance. Labels must match exactly, including case and spacing, e.g. "is equal
   * to". A null label makes the switch throw NullPointerException, and an unknown label throws
   * Error, which catch (Exception) blocks do not catch.
   */
  @JsonIgnore
  public Comparator getComparatorType() {
    switch (this.comparator) {
      case "contains":
        return new ContainsComparator();
      case "ends with":
        return new EndsWithComparator();
      case "starts with":
        return new StartsWithComparator();
      case "is equal to":
        return new IsEqualComparator();
      case "is not equal to":
        return new IsnotEqualComparator();
      case "is less than":
        return new IsLessComparator();
      case "is less than or equal to":
        return new IsLessOrEqualComparator();
      case "is greater than":
        return new IsGreaterComparator();
      case "is greater than or equal to":
        return new IsGreaterOrEqualComparator();
      default:
        throw new Error("Unsupported comparator found");
    }
  }
}
