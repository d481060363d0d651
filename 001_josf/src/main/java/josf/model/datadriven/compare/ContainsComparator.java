/*
 * Tests whether the first string contains the second; a null operand yields false instead of
 * throwing.
 */
package josf.model.datadriven.compare;

public class ContainsComparator implements Comparator {

  @Override
  public String getType() {
    return "contains";
  }

  @Override
  public boolean compare(String a, String b) {
    try {
      return a.indexOf(b) > -1;
    } catch (Exception error) {
      return false;
    }
  }
}
