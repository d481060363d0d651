/*
 * Name-value pair; the adapter looks these up by name and uses the first match.
 */
package josf.adapters.omnext.models;

public class Property {
	public String name;
	public String value;
}
