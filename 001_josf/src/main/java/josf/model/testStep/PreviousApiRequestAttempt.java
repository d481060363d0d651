/*
 * Lombok @Data holder tying test steps to a SendableRequest and the ApiResponse stored alongside
 * it.
 */
package josf.model.testStep;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;

import lombok.Data;

@Data
public class PreviousApiRequestAttempt {
    public TestStep[] testSteps;
    public SendableRequest sentRequest;
    public ApiResponse response;
    public PreviousApiRequestAttempt(){}
}
