package josf.action.web;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Criteria a browser network request is matched on; an empty value means that criterion is not
 * filtered on.
 */
@Data
@AllArgsConstructor
public class HttpRequestFilter {
	/**
	 * The constructor takes its arguments in this field order: name, url, path, method.
	 */
	private String name;
	private String url;
	private String path;
	private String method;
}
