/*
 * Wraps the ordered list of calls an operation makes.
 */
package josf.adapters.omnext.models;

import java.util.List;

public class CallSequence {
	public List<Call> calls;
}
