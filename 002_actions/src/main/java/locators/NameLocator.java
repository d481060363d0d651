/*
 * Locates elements by their name attribute using Selenium's By.name and reads that attribute back
 * when scanning.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "name")
public class NameLocator extends WebObjectStrategy {

    public NameLocator() {
        
    }

    @Override
    public By parse() {
        return By.name(getLocation());
    }

    @Override
    public String scanLocation(WebElement webElement) {
        // Returns null when the element has no name attribute, so it gets no location from this
        // strategy.
        var attributeName = "name";
        if(webElement.getDomAttribute(attributeName)!=null) {
            return webElement.getDomAttribute(attributeName);
        }
        return null;
    }
}
