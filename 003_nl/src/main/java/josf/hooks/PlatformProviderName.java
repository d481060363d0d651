/*
 * Provider names that hook annotations match against the uppercased provider name.
 */
package josf.hooks;

public enum PlatformProviderName {
    ANY,
    SAUCE,
    BSTACK
}
