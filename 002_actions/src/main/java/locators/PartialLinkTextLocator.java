/*
 * Locates anchors whose visible text contains the stored location, and reports a link's full
 * visible text when scanning.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "partialLinkText")
public class PartialLinkTextLocator extends WebObjectStrategy {

    public PartialLinkTextLocator() {
        
    }

    @Override
    public By parse() {
        return By.partialLinkText(getLocation());
    }

    @Override
    public String scanLocation(WebElement webElement) {
        // Non-anchor elements give null, so only links receive a location here.
        if(webElement.getTagName().equalsIgnoreCase("a")) {
            return webElement.getText();
        }
        return null;
    }
}
