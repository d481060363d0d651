/*
 * Groups a module's entities under its domainModel field.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class DomainModel {
	public List<Entity> entities;
}
