package josf.action;

/**
 * Represents the data used for test execution. It may contain i.e. a file path, or some string
 * indicating an action to take in the context of the AUT
 */
public class TestData {

    private final Object object;

    public TestData(Object data) {
        this.object = data;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when built with null data, because the constructor does not
        // check its argument.
        return object.toString();
    }
}
