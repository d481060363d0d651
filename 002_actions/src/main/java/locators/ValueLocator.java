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
        // Substring match on the value attribute, quoted in the style the location does not use, so a
        // location holding one kind of quote can still match.
        return By.xpath(String.format("//*[contains(@value, %s)]", xpathLiteral(getLocation())));
    }

    static String xpathLiteral(String s) {
        if (!s.contains("\"")) return "\"" + s + "\"";
        if (!s.contains("'")) return "'" + s + "'";
        return "concat(\"" + s.replace("\"", "\", '\"', \"") + "\")";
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
