/*
 * One call in an operation's sequence; object and arguments use this package's Object class.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class Call {
	public int statement;
	public Object object;
	public String id;
	public String name;
	public String type;
	public List<Object> arguments;
	public String hash;
}
