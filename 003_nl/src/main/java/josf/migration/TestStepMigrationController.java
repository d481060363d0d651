package josf.migration;

import josf.migration.migrator.WebStepIdMigrator;
import josf.model.testStep.TestStep;

/**
 * Handles migration of {@link josf.model.testStep.TestStep} to be compatible
 * with current TestStep properties
 */
public class TestStepMigrationController {
	private TestStep step;
	// Major.minor only; patch numbers and suffixes such as v2.16.5-M or v3.1.0-rc
	// are stripped
	private Double stepVersionNumber;

	/**
	 * Initializes {@link TestStepMigrationController}
	 * 
	 * @param originalStep josf.model.testStep.TestStep
	 */
	public TestStepMigrationController(TestStep originalStep) {
		this.step = originalStep;
		// A missing or unparsable version counts as 0.0, so every migration step runs.
		if (this.step.version == null) {
			stepVersionNumber = 0.0;
		} else {
			try {
				stepVersionNumber = getStepVersion();
			} catch (NumberFormatException e) {
				stepVersionNumber = 0.0;
			}
		}

	}

	private Double getStepVersion() {
		String version = this.step.version;
		if (version.indexOf("-") > -1) {
			version = version.substring(0, version.indexOf("-"));
		}
		// "3.1.0" becomes "3.1"; a two-part version is parsed as it is.
		version = version.split("\\.").length == 3 ? version.substring(0, version.lastIndexOf(".")) : version;
		return Double.parseDouble(version);
	}

	/**
	 * Executes migration
	 * 
	 * @return josf.model.testStep.TestStep Fixed TestStep
	 */
	public TestStep migrate() throws ClassNotFoundException {
		// Steps must run from oldest to newest; each is skipped when the stored version already
		// meets its target and otherwise stamps the new version.
		from2_17to3_0();
		from3_0to3_1();
		from3_1to3_2();
		return this.step;
	}

	private void from3_1to3_2() throws ClassNotFoundException {

		if (stepVersionNumber >= 3.2) {
			return;
		}
		// Only steps with an empty actionId are converted from names to ids.
		if (this.step.webAction != null && "".equals(this.step.webAction.actionId)) {
			this.step.webAction = new WebStepIdMigrator().migrate(this.step.webAction);
		}
		this.step.version = "3.2.0";
	}

	private void from3_0to3_1() {

		if (stepVersionNumber >= 3.1) {
			return;
		}
		this.step.version = "3.1.0";

	}

	private void from2_17to3_0() {
		if (stepVersionNumber >= 3.0) {
			return;
		}
		this.step.version = "3.0.0";
	}

}
