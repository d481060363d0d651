/*
 * Wraps an API response together with a web object strategy so the pair can be passed wherever a
 * TestObject is expected; only the strategy is exposed through a getter.
 */
package josf.model.apiModelling;

import josf.action.TestObject;
import josf.model.apiModelling.components.ApiResponse;
import josf.object.strategy.WebObjectStrategy;

public class ApiObject implements TestObject {

    ApiResponse apiResponse;
    WebObjectStrategy objectStrategy;

    public ApiObject(ApiResponse aut, WebObjectStrategy strategy){
        objectStrategy = strategy;
        apiResponse = aut;
    }

    /**
     * @return the WebObjectStrategy of this object
     */
    public WebObjectStrategy getObjectStrategy(){
        return objectStrategy;
    }
}
