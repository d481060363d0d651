/*
 * Tests whether the first string ends with the second; a null operand yields false instead of
 * throwing.
 */
package josf.model.datadriven.compare;

public class EndsWithComparator implements Comparator {

  @Override
  public String getType() {
    return "ends with";
  }

  @Override
  public boolean compare(String a, String b) {
    try {
      return a.endsWith(b);
    } catch (Exception error) {
      return false;
    }
  }
}
