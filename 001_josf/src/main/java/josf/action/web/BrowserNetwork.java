/*
 * Holds a browser request together with the response it got, as a Lombok data object with an empty
 * and an all-fields constructor.
 */
package josf.action.web;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One request/response pair the browser exchanged.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BrowserNetwork {
	private SendableRequest request;
	private ApiResponse response;
}
