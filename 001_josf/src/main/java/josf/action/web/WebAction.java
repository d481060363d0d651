/*
 * Base for web test actions. It stores the object, data, options, ids and result that a caller
 * sets through chained setters, and it reads the browser under test from the test context. Options
 * are looked up by name, with a default value per type when an option is missing. A context is
 * created lazily with default preferences only through getContext.
 */
package josf.action.web;

import java.util.List;
import java.util.Optional;

import josf.action.BaseAction;
import josf.action.Result;
import josf.action.Status;
import josf.action.TestData;
import josf.action.TestObject;
import josf.test.TestContext;
import josf.test.TestPreferences;

public abstract class WebAction implements BaseAction {

    private WebObject webObject;
    private String actionId;
    private String subActionId;
    private TestData testData;
    private List<JosfActionOption> options;
    private Result result; 

    private TestContext ctx;

    @Override
    public WebObject getObject(){
        return this.webObject;
    }

    @Override
    public <T> T getOption(String name, Class<T> typedClass){
        // The first option with the given name wins, and later duplicates are ignored. Options
        // must have been set before this call, because the list starts as null.
        Optional<JosfActionOption> optionalOption = this.options.stream().filter(option -> option.name.equals(name)).findFirst();
        if(optionalOption.isPresent()){
            var value = optionalOption.get().value;
            // A null value counts as missing, and a value of another type makes the cast throw
            // ClassCastException.
            if(value != null)
                return typedClass.cast(value);
        }
        // fall back to a default value for known types
        return switch (typedClass.getSimpleName().toLowerCase()) {
            // The fallback matches the lower-cased simple class name. So Integer.class gives 0,
            // String.class gives "", and an unlisted type such as List gives null.
            case "byte" -> (T) (Object) (byte) 0x00;
            case "character" -> typedClass.cast((char) 0x00);
            case "short" -> (T) (Object) (short) 0x00;
            case "boolean" -> (T) (Object) false;
            case "string" -> typedClass.cast("");
            case "integer" -> typedClass.cast(0);
            case "long" -> (T) (Object) 0L;
            case "double" -> (T) (Object) 0.0;
            case "float" -> (T) (Object) 0.0f;
            default -> null;
        };
    }

    @Override
    public String getActionId() {
        return this.actionId;
    }

    @Override
    public Result getResult() {
        return this.result;
    }

    @Override
    public TestData getData() {
        return this.testData;
    }

    @Override
    public WebAUT getAUT() {
        // Reads the field directly, so unlike getContext it never creates a context, and the
        // context must already be set.
        return this.ctx.getWebAUT();
    }

    @Override
    public String getSubActionId(){
        return this.subActionId;
    }

    @Override
    public TestContext getContext() {
        // On the first call without a context, one is built from default preferences and stored
        // for later calls.
        if(this.ctx == null)
            this.setContext(TestContext.init(new TestPreferences()));
        return this.ctx;
    }

    @Override
    public WebAction setContext(TestContext ctx) {
        this.ctx = ctx;
        return this;
    }

    @Override
    public WebAction setOptions(List<JosfActionOption> options) {
        // A null argument leaves the current options in place.
        if(options != null)
            this.options = options;
        return this;
    }

    @Override
    public WebAction setResult(Status status, String message) {
        // The result object is created once and reused, and each later call overwrites its status
        // and message.
        if (this.result == null) {
            this.result = new Result();
        }
        this.result.setStatus(status);
        this.result.setMessage(message);
        return this;
    }

    @Override
    public BaseAction setObject(TestObject testObject) {
        // Throws ClassCastException for any TestObject that is not a WebObject.
        this.webObject = (WebObject) testObject;
        return this;
    }

    @Override
    public BaseAction setData(TestData testData) {
        this.testData = testData;
        return this;
    }

    @Override
    public WebAction setActionId(String actionId) {
        this.actionId = actionId;
        return this;
    }

    @Override
    public WebAction setSubActionId(String subActionId){
        this.subActionId = subActionId;
        return this;
    }
}
