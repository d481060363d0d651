/*
 * Holds what project.json stores: a version, which defaults to the running implementation's
 * version unless the JSON being read carries one, and the project summary.
 */
package josf.storage.workspace;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import nl.sellavik.receivePorts.VersionRoutes;

@Data
@ToString
@EqualsAndHashCode
public class ProjectInfo {
    private String projectVersion = VersionRoutes.getImplementedVersion();

    @Getter private ProjectSummary projectSummary;
}
