/*
 * An operation of a logic unit, carrying a code string and its call sequence.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class Operation {
	public String id;
	public String name;
	public String type;
	public List<Object> properties;
	public CallSequence callSequence;
	public String code;
	public String uniqueId;
	public String hash;
}
