/*
 * Declares one operation that applies an authorization spec of a chosen subtype to a request.
 */
package nl.sellavik.apiModelling.clt;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.authentication.Authorization;

public interface AuthenticationHelper<AuthSpec extends Authorization> {
    void authenticate(AuthSpec authorization, SendableRequest request);
}
