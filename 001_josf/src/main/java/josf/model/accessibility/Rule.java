package josf.model.accessibility;

import java.util.List;

import lombok.Data;

/**
 * Representation of an axe rule with the state of its result list
 */
@Data
public class Rule {
	private String id;
	/**
	 * One of violation, pass, inapplicable or incomplete.
	 */
	private String state;
	private String impact;
	private String description;
	private String help;
	private String helpUrl;
	/**
	 * Tags and checks stay null unless set, because neither has a default list.
	 */
	private List<String> tags;
	private List<Check> checks;
}
