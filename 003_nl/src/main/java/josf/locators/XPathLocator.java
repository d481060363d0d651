package josf.locators;

import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Parses xpath {@link WebObjectStrategy}
 */
public class XPathLocator extends WebObjectStrategy {

	@Override
	public By parse() {
		// Decides on toString() rather than the location itself; when no location is set, the
		// strategy text is used as the xpath.
		if (toString().startsWith("xpath")) {
			if (getLocation() != null) {
				return By.xpath(getLocation());
			} else {
				return By.xpath(getStrategy());
			}
		} else {
			return By.xpath(this.toString());
		}
	}

	@Override
	public String scanLocation(WebElement webElement) {
		// TODO Find a way to retrieve a localizable xpath
		return null;
	}

}
