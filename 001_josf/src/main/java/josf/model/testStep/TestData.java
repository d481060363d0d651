/*
 * Data string with a type; type "password" makes TestStep.toString mask the data.
 */
package josf.model.testStep;

@SuppressWarnings("unused")
public class TestData {
    public String data;
    public String type;

}
