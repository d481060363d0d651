/*
 * Integer test first <= second, e.g. "7" vs "7" is true; "2.5", null or values beyond int range
 * fail parsing and give false.
 */
package josf.model.datadriven.compare;

public class IsLessOrEqualComparator implements Comparator {

  @Override
  public String getType() {
    return "is less than or equal to";
  }

  @Override
  public boolean compare(String a, String b) {
    try {
      return Integer.valueOf(a) <= Integer.valueOf(b);
    } catch (Exception error) {
      return false;
    }
  }

}
