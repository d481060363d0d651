/*
 * Pairs a locator kind with its location text and the number of elements it found. The
 * two-argument constructor starts that count at zero.
 */
package nl.sellavik.models.webelements;

public class WebElementLocationStrategy {

    public String by;
    public String location;
    public int numberOfFoundElements;

    public WebElementLocationStrategy() {
    }

    public WebElementLocationStrategy(String by, String location) {
        this(by, location, 0);
    }

    public WebElementLocationStrategy(String by, String location, int foundElements) {
        this.by = by;
        this.location = location;
        this.numberOfFoundElements = foundElements;
    }
}
