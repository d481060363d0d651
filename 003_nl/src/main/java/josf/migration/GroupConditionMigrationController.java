package josf.migration;

import josf.model.testStep.GroupCondition;

/**
 * Handles migration of {@link josf.model.testStep.GroupCondition} to be
 * compatible with current GroupCondition properties
 */
public class GroupConditionMigrationController {

	private GroupCondition groupCondition;

	/**
	 * Initializes {@link GroupConditionMigrationController}
	 * 
	 * @param groupCondition
	 *            josf.model.testStep.GroupCondition
	 */
	public GroupConditionMigrationController(GroupCondition groupCondition) {
		this.groupCondition = groupCondition;
	}

	/**
	 * Executes migration
	 * 
	 * @return josf.model.testStep.GroupCondition
	 */
	public GroupCondition migrate() {
		// Returns the condition unchanged; no GroupCondition property needs migrating.
		return this.groupCondition;
	}

}
