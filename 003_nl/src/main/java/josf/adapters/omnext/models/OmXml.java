/*
 * Root of a parsed export: named properties plus the list of modules.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class OmXml {
	public String name;
	public List<Property> properties;
	public List<Module> modules;
	public String hash;
}
