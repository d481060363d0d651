/*
 * Runs one already configured action by calling its execute method.
 */
package josf.action;

public class ActionExecutor {

	private final BaseAction action;
	
	public ActionExecutor(BaseAction action) {
		this.action = action;
	}
	
	public void execute(){
		action.execute();
	}

}
