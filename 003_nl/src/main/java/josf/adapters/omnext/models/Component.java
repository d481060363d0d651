/*
 * A screen element; the adapter reads its type, name, uniqueId and properties.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class Component {
	public String type;
	public String name;
	public List<Property> properties;
	public String uniqueId;
	public String hash;
}
