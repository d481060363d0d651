/*
 * Key-value header. The two-argument constructor enables it with an empty description; the
 * no-argument one leaves every field at its default.
 */
package josf.model.apiModelling.components;

public class Header {
    public String key;
    public String value;
    public String description;
    public boolean enabled;

    public Header(){}
    public Header(String key, String value){
        this.key = key;
        this.value = value;
        this.enabled = true;
        this.description = "";
    }
}
