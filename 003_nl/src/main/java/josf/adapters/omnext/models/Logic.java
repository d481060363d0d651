/*
 * A module logic unit with properties, relations to targets and its operations.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class Logic {
	public String id;
	public String name;
	public String type;
	public List<Property> properties;
	public List<Relation> relations;
	public List<Operation> operations;
	public String uniqueId;
}
