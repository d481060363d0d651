package josf.action;

/**
 * Implemented by each application that test actions run against. BaseAction.getAUT hands it out.
 */
public interface ApplicationUnderTest {

    /**
     * @return the path of the application under test (AUT)
     */
    public String getPath();

}
