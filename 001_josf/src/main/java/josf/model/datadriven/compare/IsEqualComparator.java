/*
 * Exact, case-sensitive equality; a null first operand throws NullPointerException because nothing
 * guards it.
 */
package josf.model.datadriven.compare;

public class IsEqualComparator implements Comparator {

  @Override
  public String getType() {
    return "is equal to";
  }

  @Override
  public boolean compare(String a, String b) {
    return a.equals(b);
  }

}
