/*
 * Plain data holder with five boolean flags for path, casing, parameter, header and cookie
 * matching; Lombok generates accessors, equality and both constructors.
 */
package josf.model.mock;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BrowserNetworkMockRules{
    
    private boolean pathFullMatch;
    private boolean ignoreCasing;
    private boolean parametersFullMatch;
    private boolean headersFullMatch;
    private boolean cookiesFullMatch;

}
