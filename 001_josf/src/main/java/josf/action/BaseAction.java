package josf.action;

import java.util.List;

import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;

/**
 * Provides a framework for implementing the test actions for an {@link ApplicationUnderTest} (AUT).  The AUT does not
 * define what actions can be implemented as object or subactions for these, but generic interfaces are provided for
 * defining these instead.  The AUT type is however used to define which TestContext an action can use.
 */
public interface BaseAction {

    /**
     * @return the application under test this action runs on.
     * @throws ApplicationUnderTestException if the AUT associated with this action cannot be found, or if
     * the AUT cannot be initialized or panics otherwise.
     */
    public ApplicationUnderTest getAUT() throws ApplicationUnderTestException;

    /**
     * Executes the action on the appropriate test object in context.
     */
    public BaseAction execute();

    /**
     * @return the object instance the action applies to
     */
    public TestObject getObject();

    /**
     * @return the data that the action should act on.
     */
    public TestData getData();

    /**
     * @return the OFTL script name of the action
     */
    public String getActionId();

    /**
     * @return the OFTL script name of the sub-action
     */
    public String getSubActionId();

    /**
     * @return the test result of the action, if it has been executed
     */
    public Result getResult();

    /**
     * @return the context the action implementation methods should use.
     */
    public TestContext getContext();


    /**
     * Looks up the option with the given name.
     */
    public <T> Object getOption(String name, Class<T> type);

    /**
     * This is mostly used when constructing the Action object on the calling side. For execution from OFTL,
     * use the @JosfAction and  @JosfSubAction for defining the Action object.
     * <br>
     * Sets the result of the action.
     *
     * @param status the JOSF restricted status
     * @param message an overall success/failure message, which resides in the data field of the result object
     */
    public BaseAction setResult(Status status, String message);

    /**
     * This is mostly used when constructing the Action object on the calling side. For execution from OFTL,
     * use the @JosfAction and  @JosfSubAction for defining the Action object.
     * <br>
     * Sets the action name (id)
     *
     * @param actionId the name of the action.
     */
    public BaseAction setActionId(String actionId);

    /**
     * This is mostly used when constructing the Action object on the calling side. For execution from OFTL,
     * use the @JosfAction and  @JosfSubAction for defining the Action object.
     * <br>
     * sets the name of the subaction
     *
     * @param subActionId the name of the subaction.
     */
    public BaseAction setSubActionId(String subActionId);

    /**
     * Sets the object that will be used in the context of an action.
     *
     * @param object must be a test object.
     */
    public BaseAction setObject(TestObject object);

    /**
     * This is mostly used when constructing the Action object on the calling side. For execution from OFTL,
     * use the @JosfAction and  @JosfSubAction for defining the Action object.
     * <br>
     * Defines the data input for the action.
     *
     * @param testData the data used as input for this action
     */
    public BaseAction setData(TestData testData);

    /**
     * Sets the context that getContext returns to the action's implementation methods. Like the
     * other setters, it returns the action so calls can be chained.
     */
    public BaseAction setContext(TestContext testContext);

    /**
     * The list holds the JosfActionOption type from josf.action.web, which has the same simple
     * name as the annotation in this package. The fully qualified name keeps the two apart, so
     * importing the local annotation here would not give the type this method takes. Returns the
     * action for chaining.
     */
    public BaseAction setOptions(List<josf.action.web.JosfActionOption> options);

}
