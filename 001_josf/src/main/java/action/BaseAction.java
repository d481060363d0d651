/*
 * Shared base for actions, holding the parsed CLIOption and an ActionResult for errors; execute
 * throws IllegalAccessError unless a subclass overrides it.
 */
package action;

import handler.CLIOption;

public abstract class BaseAction implements CLIAction {
    public CLIOption cliOption;
    protected ActionResult actionResult = new ActionResult();

    protected BaseAction() {
    }


    @Override
    public void execute() {
        throw new IllegalAccessError();
    }


    public ActionResult getResult() {
        return actionResult;
    }

    public void setCLIOption(CLIOption cliOption) {
        this.cliOption = cliOption;
    }
}
