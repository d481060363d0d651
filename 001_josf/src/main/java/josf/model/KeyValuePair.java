/*
 * Plain mutable holder for one string key and its value.
 */
package josf.model;

public class KeyValuePair {
    public String key;
    public String value;
}
