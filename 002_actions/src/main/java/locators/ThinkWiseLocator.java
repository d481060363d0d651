/*
 * Locates elements whose data-testid attribute, with no hyphen before id, equals the stored
 * location, and reads that attribute when scanning.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "data-testid")
public class ThinkWiseLocator extends WebObjectStrategy {

    public ThinkWiseLocator() {

    }

    @Override
    public By parse() {
        // The match is exact; a location of row does not match data-testid="row-1".
        return By.xpath(String.format("//*[@data-testid='%s']", getLocation()));
    }

    @Override
    public String scanLocation(WebElement webElement) {
        var attributeName = "data-testid";
        if(webElement.getDomAttribute(attributeName)!=null) {
            return webElement.getDomAttribute(attributeName);
        }
        return null;
    }
}
