/*
 * Holds the versionToken read from the module version JSON response.
 */
package nl.sellavik.apiModelling.clt;

import lombok.Data;

@Data
public class ModuleVersionInfo {
    String versionToken;
}
