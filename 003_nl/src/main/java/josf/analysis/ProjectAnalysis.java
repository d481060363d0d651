/*
 * Holds one migration scan result and one maintenance scan result.
 */
package josf.analysis;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProjectAnalysis {
	MigrationData migrationData;
	MaintenanceData maintenanceData;

}
