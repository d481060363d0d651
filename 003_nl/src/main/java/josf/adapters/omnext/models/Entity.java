/*
 * A domain model entity with its attributes, ids and hash.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class Entity {
	public String id;
	public String name;
	public List<Attribute> attributes;
	public String uniqueId;
	public String hash;
}
