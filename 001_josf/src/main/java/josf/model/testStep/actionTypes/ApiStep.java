/*
 * Record of one API request in a test step: its id, the request as sent, the response received,
 * earlier attempts, variable references and a user description, plus whether earlier
 * authentication is reused or replaced by an explicit authorization.
 */
package josf.model.testStep.actionTypes;

import java.util.List;

import josf.action.ApplicationUnderTest;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.authentication.Authorization;
import josf.model.pageObjects.PageActionVariableReference;
import josf.model.testStep.PreviousApiRequestAttempt;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds API Request responses
 */
public class ApiStep implements ApplicationUnderTest {
    public String requestId;
    public ApiResponse response;
    public SendableRequest sentRequest;
    public boolean hasBeenSent;
    /**
     * Starts true, so reuse of earlier authentication is opted out of, not into.
     */
    public boolean reuseAuthentication = true;
    public Authorization overrideAuth;
    @Getter
    @Setter
    private List<PreviousApiRequestAttempt> attempts;
    @Getter
    @Setter
    private List<PageActionVariableReference> variables;

    @Getter
    @Setter
    private String userDescription;

    @Override
    public String getPath() {
        return null;
    }
}
