package josf.model.base;

import java.util.List;

/**
 * Supports Browser_Network_mocks to be applied before the test begins.
 */
public class PreCondition {
    /**
     * Each entry names a network mock applied before the test starts.
     */
    public List<BrowserNetworkPrecondition> browserNetwork;
}
