/*
 * Locates elements whose id contains the stored location as a substring, and offers the full id
 * when scanning.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "partialID")
public class PartialIdLocator extends WebObjectStrategy {

    public PartialIdLocator() {
        
    }

    @Override
    public By parse() {
        // For example, a location of user matches id="user-name" and id="main-user"; scanning
        // returns the full id, not the fragment.
        return By.xpath(String.format("//*[contains(@id, '%s')]", getLocation()));
    }

    @Override
    public String scanLocation(WebElement webElement) {
        var attributeName = "id";
        if(webElement.getDomAttribute(attributeName)!=null) {
            return webElement.getDomAttribute(attributeName);
        }
        return null;
    }
}
