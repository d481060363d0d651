/*
 * Pairs one request filter with one response filter as a mutable value.
 */
package josf.action.web;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BrowserNetworkFilter {
	private HttpRequestFilter requestFilter;
	private HttpResponseFilter responseFilter;
}
