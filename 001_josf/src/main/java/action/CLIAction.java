/*
 * Contract for actions, with one logger shared as an interface constant.
 */
package action;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface CLIAction {
    Logger log = LogManager.getLogger(CLIAction.class);

    void execute();
    String getHelp();
}
