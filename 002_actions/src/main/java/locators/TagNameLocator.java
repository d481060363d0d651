/*
 * Locates elements by tag name and, when scanning, offers the element's tag name as its location.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "tagName")
public class TagNameLocator extends WebObjectStrategy {

    public TagNameLocator() {
        
    }

    @Override
    public By parse() {
        return By.tagName(getLocation());
    }

    @Override
    public String scanLocation(WebElement webElement) {
        // Unlike the attribute-based locators, this scan has no null branch.
        return webElement.getTagName();
    }
}
