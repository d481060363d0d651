package josf.model.accessibility;

import java.util.Map;

import lombok.Data;

/**
 * Representation of one axe check result on a node
 */
@Data
public class Node {
	private String id;
	private String impact;
	private String message;
	/**
	 * Extra data of the check, kept as untyped key/value pairs.
	 */
	private Map<String, Object> nodeData;
}
