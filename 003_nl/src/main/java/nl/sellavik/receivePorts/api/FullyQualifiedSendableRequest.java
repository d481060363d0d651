package nl.sellavik.receivePorts.api;

import josf.model.apiModelling.Host;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.SendableRequest;

import lombok.Data;

/**
 * The body of a send call: the request ready to send, the host it goes to and the modelled
 * request it was made from, whose id is kept with the response.
 */
@Data
public class FullyQualifiedSendableRequest {
    private SendableRequest sendableRequest;
    private Host host;
    private Request request;
}
