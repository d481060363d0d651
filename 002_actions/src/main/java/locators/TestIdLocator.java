/*
 * Locates elements whose test-id attribute exactly equals the stored location, and reads that
 * attribute back when scanning.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "test-id")
public class TestIdLocator extends WebObjectStrategy {

    public TestIdLocator() {

    }

    @Override
    public By parse() {
        // %1$s refers to the first format argument, the location, just as plain %s would here.
        return By.xpath(String.format("//*[@test-id='%1$s']", getLocation()));
    }

    @Override
    public String scanLocation(WebElement webElement) {
        var attributeName = "test-id";
        if(webElement.getDomAttribute(attributeName)!=null) {
            return webElement.getDomAttribute(attributeName);
        }
        return null;
    }
}
