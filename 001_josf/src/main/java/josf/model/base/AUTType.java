package josf.model.base;

/**
 * Type of the application under test (AUT).
 */
public enum AUTType {
    /**
     * Selects how the test under this type is executed: browser, API or database.
     */
    WEB_BROWSER,
    API_REQUEST_RESPONSE,
    DATABASE_REQUEST_RESPONSE
}
