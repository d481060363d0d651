package josf.analysis;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One project item that needs attention: its id, the kind of item ("Test case", "Page action",
 * ...), its title and the MaintenanceReason names found for it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MaintenanceObject {
	String id;
	String type;
	String title;
	/**
	 * Holds MaintenanceReason names as strings, not the enum values themselves.
	 */
	List<String> reasons;
}
