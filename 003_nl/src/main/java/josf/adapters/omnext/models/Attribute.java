/*
 * Holds one entity attribute's id, name, datatype, length and hash.
 */
package josf.adapters.omnext.models;

public class Attribute {
	public String id;
	public String name;
	public String datatype;
	public int length;
	public String hash;
}
