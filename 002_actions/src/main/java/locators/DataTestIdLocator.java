/*
 * Locates elements whose data-test-id attribute equals the stored location, and reads that
 * attribute from a scanned element.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "data-test-id")
public class DataTestIdLocator extends WebObjectStrategy {

    public DataTestIdLocator() {}


    @Override
    public By parse() {
        // Exact equality, not a contains() match: a location of save will not match
        // data-test-id="save-button".
        return By.xpath(String.format("//*[@data-test-id='%s']", getLocation()));
    }

    @Override
    public String scanLocation(WebElement webElement) {
        var attributeName = "data-test-id";
        if(webElement.getDomAttribute(attributeName)!=null) {
            return webElement.getDomAttribute(attributeName);
        }
        return null;
    }
}
