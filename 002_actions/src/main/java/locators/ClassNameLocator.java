/*
 * Finds elements by a substring of their class attribute and reads that attribute back when
 * scanning an element.
 */
package locators;

import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Class name locator.
 * Locates elements whose class attribute contains the given value.
 */
@JosfObjectStrategy(by = "className")
public class ClassNameLocator extends WebObjectStrategy {

    public ClassNameLocator() {

    }

    @Override
    public By parse() {
        // contains() tests the whole attribute string, so a location of btn also matches
        // class="btn-primary" and class="submit-btn".
        return By.xpath(String.format("//*[contains(@class,'%1$s')]", getLocation()));
    }

    @Override
    public String scanLocation(WebElement webElement) {
        var attributeName = "class";
        if(webElement.getDomAttribute(attributeName)!=null) {
            return webElement.getDomAttribute(attributeName);
        }
        return null;
    }
}
