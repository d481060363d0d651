package josf.model.accessibility;

import java.util.List;

import lombok.Data;

/**
 * Representation of an axe accessibility scan
 */
@Data
public class AccessibilityReport {
	/**
	 * Copied unchanged from the axe results.
	 */
	private String timestamp;
	private TestEnvironment testEnvironment;
	private List<Rule> rules;
	private String errorMessage;
	/**
	 * Set from the axe results; errorMessage holds the detail.
	 */
	private boolean errored;
}
