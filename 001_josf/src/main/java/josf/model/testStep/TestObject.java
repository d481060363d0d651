/*
 * Target of a WebStep; when type is "pageObjectReference", TestStep prints no object string, and
 * Jackson ignores pageObject.
 */
package josf.model.testStep;

import com.fasterxml.jackson.annotation.JsonIgnore;

import josf.model.pageObjects.PageObjectReference;

@SuppressWarnings("unused")
public class TestObject {
    public String type;
    public String object;
    @JsonIgnore
    public PageObject pageObject;
    public String pageScannerQuery;
    public PageObjectReference pageObjectReference;

}
