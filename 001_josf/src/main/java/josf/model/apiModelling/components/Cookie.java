/*
 * Cookie record for requests and responses. The two-argument constructor sets name and value and
 * marks the cookie enabled; the no-argument one leaves enabled false.
 */
package josf.model.apiModelling.components;

public class Cookie {
    public String name;
    public String value;
    public String comment;
    public String expiryDate;
    public String domain;
    public String path;
    public int version;
    public int maxAge;

    public boolean enabled;
    public boolean isSecured;
    public boolean isHttpOnly;

    public Cookie(){}
    public Cookie(String name, String value){
        this.name = name;
        this.value = value;
        enabled = true;
    }
}
