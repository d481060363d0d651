package josf.locators;

import java.util.ArrayList;
import java.util.List;

import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Combines a list of {@link By}(s) into one xpath matching elements that
 * satisfy all of them. For an id and a name the returned query will be:
 * //*[(self::*[@id='element_id']) and (self::*[@name='element_name'])]
 */
public class CombinedStrategyLocator extends WebObjectStrategy {

	private List<By> bys;

	public CombinedStrategyLocator(List<By> bys) {
		this.bys = bys;
	}

	@Override
	public By parse() {
		// Each By becomes one bracketed "self::" test joined with "and", so an element must
		// satisfy every locator to match.
		StringBuilder combinedExpression = new StringBuilder("//*");
		List<String> expressions = new ArrayList<String>();
		bys.forEach(by -> {
			// A By without an xpath form (a CSS selector) is left out, so the others still match.
			String xpath = extractXpath(by);
			if (!xpath.isEmpty()) {
				expressions.add(xpath);
			}
		});
		StringBuilder parts = new StringBuilder();
		parts.append("[");
		for (String expression : expressions) {
			parts.append(String.format("(%s) and ", expression));
		}
		// Removes only the final trailing "and ", leaving "[(a) and (b) ]"; with an empty list
		// there is no "and " and lastIndexOf returns -1, so this call throws.
		parts.replace(parts.lastIndexOf("and "), parts.lastIndexOf("and ") + 4, "");
		parts.append("]");
		combinedExpression.append(parts);
		System.out.println(combinedExpression.toString());
		return By.xpath(combinedExpression.toString());
	}

	@Override
	public String scanLocation(WebElement webElement) {
		return null;
	}

	/**
	 * Converts a given {@link By} into an xpath
	 * 
	 * @param by
	 *            Selenium By {@link By}
	 * @return String, xpath of the given By
	 */
	private String extractXpath(By by) {
		// The query is whatever follows the first colon of the By's toString, so a By without a
		// colon yields its whole text.
		String query = by.toString().substring(by.toString().indexOf(":") + 1).trim();
		if (by instanceof By.ById) {
			return "self::*[@id='" + query + "']";
		} else if (by instanceof By.ByLinkText) {
			return "self::a[text()='" + query + "']";
		} else if (by instanceof By.ByPartialLinkText) {
			return "self::a[contains(text(),'" + query + "')]";
		} else if (by instanceof By.ByName) {
			return "self::*[@name='" + query + "']";
		} else if (by instanceof By.ByTagName) {
			return "self::" + query;
		} else if (by instanceof By.ByXPath) {
			// TODO: Leave out only valid queries
			if (query.toLowerCase().startsWith("xpath=")) {
				query = query.substring("xpath=".length());
			}
			int subStringIndex = 0;
			boolean addParenthesis = false;
			// "(.//" must be checked before "(./", which it also starts with
			if (query.startsWith("(.//")) {
				subStringIndex = 4;
				addParenthesis = true;
			} else if (query.startsWith("(//") || query.startsWith("(./")) {
				subStringIndex = 3;
				addParenthesis = true;
			} else if (query.startsWith("//")) {
				subStringIndex = 2;
			} else if (query.startsWith(".//")) {
				subStringIndex = 3;
			} else if (query.startsWith("./")) {
				subStringIndex = 2;
			}
			String self = "self::";
			if (addParenthesis) {
				self = "(" + self;
			}
			return self + query.substring(subStringIndex);
		} else if (by instanceof By.ByClassName) {
			// The class name is matched as a whole word of the padded class list, with
			// surrounding spaces.
			return "self::*[contains(concat(' ',normalize-space(@class),' '),' " + query + " ')]";
		} else if (by instanceof By.ByCssSelector) {
			// A CSS selector, like any unlisted By, has no xpath form and gives an empty expression.
			return "";
		}
		return "";
	}

}
