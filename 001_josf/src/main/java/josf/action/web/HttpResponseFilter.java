package josf.action.web;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Criteria a browser network response is matched on; an empty value means that criterion is not
 * filtered on.
 */
@Data
@AllArgsConstructor
public class HttpResponseFilter {
	/**
	 * Kept as a string so it can be empty when unfiltered.
	 */
	private String statusCode;
}
