/*
 * The endpoint of a relation, identified by name, type, id and hash.
 */
package josf.adapters.omnext.models;

public class Target {
	public String name;
	public String type;
	public String id;
	public String hash;
}
