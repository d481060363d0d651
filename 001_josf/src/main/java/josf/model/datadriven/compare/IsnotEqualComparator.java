/*
 * Negated exact equality; a null first operand throws NullPointerException instead of returning a
 * result.
 */
package josf.model.datadriven.compare;

public class IsnotEqualComparator implements Comparator {

  @Override
  public String getType() {
    return "is not equal to";
  }

  @Override
  public boolean compare(String a, String b) {
    return !a.equals(b);
  }

}
