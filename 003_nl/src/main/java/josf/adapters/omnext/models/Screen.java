/*
 * A module screen; the adapter maps it and its components to one page object model.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class Screen {
	public String id;
	public String name;
	public List<Component> components;
	public List<Relation> relations;
	public List<Object> properties;
	public String uniqueId;
	public String hash;
}
