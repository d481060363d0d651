/*
 * Locates anchors by their exact visible link text and, when scanning, reports the visible text of
 * a link.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "linkText")
public class LinkTextLocator extends WebObjectStrategy {

    public LinkTextLocator() {
        
    }

    @Override
    public By parse() {
        return By.linkText(getLocation());
    }

    @Override
    public String scanLocation(WebElement webElement) {
        // Only a or A tag names yield text; any other element returns null.
        if(webElement.getTagName().equalsIgnoreCase("a")) {
            return webElement.getText();
        }
        return null;
    }
}
