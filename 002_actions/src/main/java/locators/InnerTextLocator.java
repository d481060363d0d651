package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "innerText")
public class InnerTextLocator extends WebObjectStrategy {

    public InnerTextLocator() {
        
    }

    @Override
    public By parse() {
        // The location is trimmed, then quoted in the style it does not use. The predicates keep
        // only elements that have a parent and their own text node, excluding body.
        return By.xpath(String.format("(//*[contains(., %s)])[parent::* and text() and not(self::body)]", ValueLocator.xpathLiteral(getLocation().trim())));
    }

    @Override
    public String scanLocation(WebElement webElement) {
        // Uses the element's visible text, which may include text from its descendants.
        return webElement.getText();
    }
}
