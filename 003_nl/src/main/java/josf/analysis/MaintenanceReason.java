/*
 * Labels for why an item is flagged, stored as strings.
 */
package josf.analysis;

public enum MaintenanceReason {
	empty, notUsed, noTag, notInPlaybook, notInTestcase;
}
