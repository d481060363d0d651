/*
 * Turns a stored locating strategy into live elements on the current page. It searches the
 * top-level document first and scans nested frames only when nothing matches there.
 */
package josf.action.web;

import java.util.Collections;
import java.util.List;

import josf.action.TestObject;
import josf.object.strategy.WebObjectStrategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class WebObject implements TestObject{
    private final WebObjectStrategy objectStrategy;
    private final WebAUT aut;
    private By locator;
    private int index;

    public WebObject(WebAUT aut, WebObjectStrategy strategy, int index){
        this.objectStrategy = strategy;
        this.aut = aut;
        this.index = index;
    }

    public WebObjectStrategy getObjectStrategy(){
        return objectStrategy;
    }

    public WebElement getWebElement(){
        // The index picks one of the matches, and get throws IndexOutOfBoundsException if fewer
        // elements were found.
        return this.getWebElements().get(this.index);
    }

    public List<WebElement> getWebElements() {
        if (this.objectStrategy == null) {
            // With no strategy, the focused element is returned as a one-item list.
            return Collections.singletonList(this.aut.getWebDriver().switchTo().activeElement());
        }
        // The locator is parsed again on every lookup and kept in the field.
        this.locator = this.objectStrategy.parse();
        aut.getWebDriver().switchTo().defaultContent();
        List<WebElement> webElements = aut.getWebDriver().findElements(this.locator);

        if (webElements.size() > 0) {
            return webElements;
        }

        // The helper is built only after the top document has no match, because building it walks
        // every frame.
        IframeHelper iframeHelper = new IframeHelper(aut.getWebDriver());

        return iframeHelper.findElements(this.locator);

    }
}
