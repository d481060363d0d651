package josf.model.mock;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import josf.action.web.BrowserNetwork;
import josf.model.StorableObjectModel;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored mock of a browser network call: requests matching the request of browserNetwork by
 * the rules are answered with its response.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrowserNetworkMock extends StorableObjectModel {
    private BrowserNetwork browserNetwork;
    /**
     * The rules decide which requests match. Id and title come from the stored object.
     */
    private BrowserNetworkMockRules rules;
}
