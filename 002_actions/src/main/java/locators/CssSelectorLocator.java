/*
 * Passes the stored location straight to Selenium as a CSS selector.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "cssSelector")
public class CssSelectorLocator extends WebObjectStrategy {

    public CssSelectorLocator() {
        
    }
    @Override
    public By parse() {
        return By.cssSelector(getLocation());
    }

    @Override
    public String scanLocation(WebElement webElement) {
        // Scanning never proposes a location for this strategy; it returns null for any element.
        return null;
    }
}
