/*
 * Key-value request parameter with a description and an enabled flag.
 */
package josf.model.apiModelling.components;

public class Parameter {
    public String key;
    public String value;
    public String description;
    public boolean enabled;
}
