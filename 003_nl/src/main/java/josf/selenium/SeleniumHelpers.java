package josf.selenium;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;

/**
 * Static helpers only; the private constructor stops anyone creating an instance.
 */
public class SeleniumHelpers {

    private SeleniumHelpers() {
    }

    /**
     * Scrolls the page so the element sits in the middle of the viewport, so it is fully visible
     * (e.g. for a screenshot) and not hidden under a sticky header or footer.
     *
     * @param element            the element to bring into view
     * @param javascriptExecutor the executor of the driver that found the element
     */
    public static void scrollIntoViewPort(WebElement element, JavascriptExecutor javascriptExecutor) {
        // arguments[0] in the script is the element passed as the first extra argument.
        javascriptExecutor.executeScript("arguments[0].scrollIntoView({block: 'center', inline: 'center'});", element);
    }
}
