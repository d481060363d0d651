/*
 * Enumerates the two project kinds a TestPreferences can name.
 */
package josf.test;

public enum ProjectType {
    WEB_AUTOMATION,
    OUTSYSTEMS_PLATFORM
}
