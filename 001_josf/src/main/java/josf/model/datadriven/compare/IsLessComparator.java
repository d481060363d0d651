/*
 * Integer test first < second, e.g. "9" vs "10" is true, unlike string order; any parse failure
 * gives false.
 */
package josf.model.datadriven.compare;

public class IsLessComparator implements Comparator {

  @Override
  public String getType() {
    return "is less than";
  }

  @Override
  public boolean compare(String a, String b) {
    try {
      return Integer.valueOf(a) < Integer.valueOf(b);
    } catch (Exception error) {
      return false;
    }
  }

}
