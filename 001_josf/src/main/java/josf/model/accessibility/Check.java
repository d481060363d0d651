package josf.model.accessibility;

import java.util.List;

import lombok.Data;

/**
 * Representation of an axe check
 */
@Data
public class Check {
	/**
	 * Holds only the first line of the axe failure summary, or null.
	 */
	private String message;
	private String html;
	private String htmlTag;
	private String impact;
	private List<Node> nodes;
}
