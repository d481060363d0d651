package josf.model.mock;

/**
 * This is a trigger type definition for mocking.
 */
public enum TRIGGER {
    /**
     * Request aspects a mock can check, each reported as one TriggerReason.
     */
    METHOD, PATH, PARAMETER, HEADER, COOKIE, BODY;
}
