/*
 * A typed link from a screen or logic unit to a target.
 */
package josf.adapters.omnext.models;

public class Relation {
	public String type;
	public Target target;
}
