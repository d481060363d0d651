package josf.object.strategy;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Scans different Strategy implementations. <br>
 * When implementing new strategies - don't instantiate the class!
 */
public abstract class WebObjectStrategy implements ObjectStrategy {
    private String strategy;
    private String location;
    private String strategyLocation;

    /**
     * parses a strategy to return By implementation
     *
     * @return the By matching this strategy
     */
    public abstract By parse();

    /**
     * Scans a web element for attributes and returns a ready string
     *
     * @return the location string for the element
     */
    public abstract String scanLocation(WebElement webElement);

    @Override
    public void setStrategyLocation(String strategyLocation) {
        this.strategyLocation = strategyLocation;
        try {
            this.strategy = strategyLocation.split(ObjectStrategy.OBJECT_STRATEGY_SPLIT_CHAR, 2)[0];
            this.location = strategyLocation.split(ObjectStrategy.OBJECT_STRATEGY_SPLIT_CHAR, 2)[1];
        } catch (IndexOutOfBoundsException pse) {
            //Do nothing
        }
    }

    /**
     * Gives back the full definition exactly as it was passed in.
     */
    public String toString() {
        return this.strategyLocation;
    }

    @Override
    public String getStrategy() {
        return this.strategy;
    }

    @Override
    public String getLocation() {
        return this.location;
    }
}
