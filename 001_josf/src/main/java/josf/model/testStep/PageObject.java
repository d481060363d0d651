/*
 * Plain pair of strings; TestObject holds one, but Jackson ignores it.
 */
package josf.model.testStep;

@SuppressWarnings("unused")
public class PageObject {
    public String page;
    public String object;
}
