/*
 * Contract for string comparisons: a type label plus a two-argument boolean test.
 */
package josf.model.datadriven.compare;

public interface Comparator {
  public String getType();

  public boolean compare(String a, String b);
}
