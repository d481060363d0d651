package josf.object.strategy;

/**
 * A locator written as strategy and location joined by the split character.
 */
public interface ObjectStrategy {

    /**
     * Only the first "=" splits the definition, so a location may itself contain "=".
     */
    String OBJECT_STRATEGY_SPLIT_CHAR = "=";

    /**
     * Sets the Strategy and Location
     *
     * @param strategyLocation full strategy definition - including = symbol
     */
    void setStrategyLocation(String strategyLocation);

    /**
     * Returns just the strategy used e.g. xpath / id
     *
     * @return the strategy as a String
     */
    String getStrategy();

    /**
     * Returns the location portion of the strategy e.g. /html/body/etc. for xpath
     *
     * @return the location as a String
     */
    String getLocation();
}
