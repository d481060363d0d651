/*
 * Parses both strings as integers and tests first > second, e.g. "10" vs "9" is true numerically;
 * unparsable or null input gives false.
 */
package josf.model.datadriven.compare;

public class IsGreaterComparator implements Comparator {

  @Override
  public String getType() {
    return "is greater than";
  }

  @Override
  public boolean compare(String a, String b) {
    try {
      return Integer.valueOf(a) > Integer.valueOf(b);
    } catch (Exception error) {
      return false;
    }
  }

}
