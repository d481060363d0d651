/*
 * Exposes a fixed Version for this module, parsed once from constant strings and returned by every
 * version() call.
 */
package tools.jackson.module.blackbird;

import tools.jackson.core.Version;
import tools.jackson.core.Versioned;
import tools.jackson.core.util.VersionUtil;

/**
 * Accessor for Blackbird version information.
 */
public final class PackageVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion(
        "3.0.4", "tools.jackson.module", "jackson-module-blackbird");

    @Override
    public Version version() {
        return VERSION;
    }
}
