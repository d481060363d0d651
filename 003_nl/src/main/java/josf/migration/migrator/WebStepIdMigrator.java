package josf.migration.migrator;

import java.util.Optional;

import josf.action.JosfAction;
import josf.action.JosfSubAction;
import josf.model.testStep.actionTypes.WebStep;
import josf.packs.ActionPack;
import josf.util.Logger;

/**
 * Replaces the action and sub-action names of a {@link WebStep} with the ids
 * of the matching actions found in the action packs.
 */
public class WebStepIdMigrator {

	Logger logger = Logger.getLogger("WebStepIdMigrator");
	private WebStep webStep;

	/**
	 * Initializes fixer for webStep
	 * 
	 * @param step WebStep to be fixed
	 * @return WebStep fixed WebStep
	 * @throws ClassNotFoundException if the action is not found in the action
	 *                                packs
	 */
	public WebStep migrate(WebStep step) throws ClassNotFoundException {
		this.webStep = step;
		change();
		return this.webStep;
	}

	private void change() throws ClassNotFoundException {
		String actionName = this.webStep.actionName;
		String subActionName = this.webStep.subAction;
		if (actionName == null || actionName.isEmpty()) {
			return;
		}
		// Matches only on the first entry of each action's name array.
		Optional<JosfAction> matchedAction = ActionPack.getActions()
				.filter(candidate -> candidate.name()[0].equals(actionName)).findFirst();
		if (matchedAction.isPresent()) {
			this.webStep.actionId = matchedAction.get().actionId();
			this.webStep.actionName = null;
			// When no sub-action name matches, the action id is still set and the sub-action name
			// is kept.
			if (subActionName != null || subActionName == "") {
				JosfSubAction[] subactions = matchedAction.get().subActions();
				for (JosfSubAction action : subactions) {
					if (action.name().equals(subActionName)) {
						this.webStep.subActionId = action.subActionId();
						this.webStep.subAction = null;
						return;
					}
				}
			}
		}
		// An unknown action name fails the whole migration, naming the sub-action when there is
		// one.
		if (matchedAction.isEmpty()) {
			if (subActionName != null && !subActionName.isEmpty()) {
				throw new ClassNotFoundException(
						String.format("'%s - %s' is not found in your actionpacks folder.", actionName, subActionName));
			} else {
				throw new ClassNotFoundException(
						String.format("'%s' is not found in your actionpacks folder.", actionName));
			}
		}

	}

}
