package josf.model.datadriven.compare;

public class StartsWithComparator implements Comparator {

  @Override
  public String getType() {
    return "starts with";
  }

  /**
   * A null a or b gives false; an empty b always matches.
   */
  @Override
  public boolean compare(String a, String b) {
    try {
      return a.startsWith(b);
    } catch (Exception error) {
      return false;
    }
  }
}
