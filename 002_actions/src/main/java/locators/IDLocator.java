/*
 * Locates an element by its id through Selenium's By.id and offers the element's id attribute as
 * its location when scanning.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "id")
public class IDLocator extends WebObjectStrategy {

    public IDLocator() {
        
    }

    @Override
    public By parse() {
        return By.id(getLocation());
    }

    @Override
    public String scanLocation(WebElement webElement) {
        // Elements without an id attribute give null, meaning no location here.
        var attributeName = "id";
        if(webElement.getDomAttribute(attributeName)!=null) {
            return webElement.getDomAttribute(attributeName);
        }
        return null;
    }
}
