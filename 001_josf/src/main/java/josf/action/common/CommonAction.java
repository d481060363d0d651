package josf.action.common;

import java.util.List;
import java.util.Optional;

import josf.action.BaseAction;
import josf.action.Result;
import josf.action.Status;
import josf.action.TestData;
import josf.action.TestObject;
import josf.action.web.JosfActionOption;
import josf.model.testStep.actionTypes.QueryResult;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.test.TestPreferences;

/**
 * 
 * Provides information about a common action and allows for building, running 
 * and validating a user's test against that action.
 *
 */
public abstract class CommonAction implements BaseAction {
    
    private String actionId;
    private String subActionId;
    private TestData testData;
    private CommonObject object;
    private Result result;
    private TestContext ctx;
    private List<JosfActionOption> options;
    
    /*
     * 
     * Settable options
     * 
     */
    
    @Override
    public CommonAction setOptions(List<JosfActionOption> options){
        // A null list is ignored, so an earlier list stays in place and one set only through this
        // method is never cleared.
        if(options != null)
            this.options = options;
        return this;
    }
    
    @Override
    public <T> T getOption(String name, Class<T> typedClass){
        // The options list must have been supplied through setOptions before this runs. If several
        // options share a name, only the first match counts.
        Optional<JosfActionOption> optionalOption = options.stream().filter(option -> option.name.equals(name)).findFirst();
        if(optionalOption.isPresent()){
            Object value = optionalOption.get().value;
            if(value != null)
                return typedClass.cast(value);
        }
        // When no value is found, the fallback is a zero-like default keyed on the lower-cased
        // simple name. For example, Boolean.class gives "boolean" and returns false, and
        // boolean.class gives the same key and returns false too.
        switch (typedClass.getSimpleName().toLowerCase()) {
            case "integer":
                return typedClass.cast(0);
            case "long":
                return (T) (Object) 0l;
            case "double":
                return (T) (Object) 0d;
            case "float":
                return (T) (Object) 0f;
            case "byte":
                byte b = 0;
                return (T) (Object) b;
            case "character":
                char c = 0;
                return typedClass.cast(c);
            case "short":
                short s = 0;
                return (T) (Object) s;
            case "boolean":
                return (T) (Object) false;
            case "string":
                return typedClass.cast("");
            default:
                // Any type not listed above returns null, so callers must handle null for these.
                return null;
        }
    }
    
    /*
     * 
     * Getters and Setters
     * 
     */
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getActionId(){
        return actionId;
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getSubActionId(){
        return subActionId;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TestObject getObject(){
        return object;
    }
    
    /**
     * {@inheritDoc}
     * @param testObject the {@link CommonObject} to be used during the test log
     */
    @Override
    public CommonAction setObject(TestObject testObject){
        // The cast throws ClassCastException if the object passed in is not a CommonObject.
        object = (CommonObject)testObject;
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TestContext getContext(){
        // The context is created lazily with default preferences, so this getter never returns
        // null. An explicit setContext still takes priority.
        if(this.ctx == null){
            setContext(TestContext.init(new TestPreferences()));
        }
        return this.ctx;
    }
    
    /**
     * {@inheritDoc}
     * @param ctx the TestContext information related to the topic-under-test
     */
    @Override
    public CommonAction setContext(TestContext ctx){
        this.ctx = ctx;
        return this;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @return the result of the action
     */
    @Override
    public Result getResult(){
        return result;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @return the action's test data
     */
    @Override
    public TestData getData(){
        return testData;
    }
    
    /**
     * {@inheritDoc}
     * @param testData the test data to be used during the test log
     */
    @Override
    public CommonAction setData(TestData testData){
        this.testData = testData;
        return this;
    }
    
    /**
     * {@inheritDoc}
     * @param status the test status to be saved in the action
     * @param message the test status message to be saved
     */
    @Override
    public CommonAction setResult(Status status, String message){
        // The same Result instance is reused, so a later call overwrites the status and message of
        // an earlier one.
        if(this.result == null){
            result = new Result();
        }
        this.result.setStatus(status);
        this.result.setMessage(message);
        return this;
    }
    
    /**
     * {@inheritDoc}
     * @param actionId the action ID to be set
     */
    @Override
    public CommonAction setActionId(String actionId){
        this.actionId = actionId;
        return this;
    }
    
    /**
     * {@inheritDoc}
     * @param setSubActionId the sub action ID to be used
     */
    @Override
    public CommonAction setSubActionId(String setSubActionId){
        this.subActionId = setSubActionId;
        return this;
    }
    
    /**
     * 
     * {@inheritDoc}
     * 
     * @return the query result held by the test context
     */
    @Override
    public QueryResult getAUT() throws ApplicationUnderTestException {
        // This reads the field directly rather than calling getContext. The context must already
        // be set, either by setContext or by an earlier getContext call.
        return ctx.getQueryResponse();
    }

}
