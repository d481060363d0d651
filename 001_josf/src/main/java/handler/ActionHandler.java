/*
 * Runs one BaseAction and turns the exceptions it collected into a single failure. init wraps the
 * action, and execute runs it, logs each collected exception, then either throws or returns the
 * handler for chaining.
 */
package handler;

import action.BaseAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActionHandler {

    private BaseAction cliAction;
    private Logger log = LogManager.getLogger(ActionHandler.class.getName());

    private ActionHandler() {
    }

    public static ActionHandler init(BaseAction cliAction) {
        ActionHandler ah = new ActionHandler();
        ah.cliAction = cliAction;
        return ah;
    }

    /**
     * Throws one RuntimeException with every collected exception attached as suppressed, so a
     * caller sees all of them; with none collected it returns normally.
     */
    public ActionHandler execute() {
        cliAction.execute();
        // logs the exceptions collected during the action execution.
        cliAction.getResult().getActionExceptions().forEach(exception -> log.error(exception.toString()));
        if (cliAction.getResult().getActionExceptions().size() > 0) {
            RuntimeException masterException = new RuntimeException();
            cliAction.getResult().getActionExceptions().forEach(masterException::addSuppressed);
            throw masterException;
        }
        return this;
    }
}
