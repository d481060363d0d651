/*
 * An export module; the adapter turns each of its screens into a page object model.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class Module {
	public String id;
	public String name;
	public Object type;
	public DomainModel domainModel;
	public List<Screen> screens;
	public List<Logic> logics;
	public String hash;
}
