package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@JosfObjectStrategy(by = "value")
public class ValueLocator extends WebObjectStrategy {

    public ValueLocator() {
        
    }

    @Override
    public By parse() {
        // Substring match on the value attribute through either quote style, so a location holding
        // one kind of quote can still match.
        return By.xpath(String.format("//*[contains(@value, \"%1$s\") or contains(@value, '%1$s')]", getLocation()));
    }

    @Override
    public String scanLocation(WebElement webElement) {
        var attributeName = "value";
        // Reads the DOM attribute, which is the value present in the markup rather than the
        // current input value.
        if(webElement.getDomAttribute(attributeName)!=null) {
            return webElement.getDomAttribute(attributeName);
        }
        return null;
    }
}
