/*
 * Action for --help and -h that logs usage text at info level. With no option it prints the
 * general table of all options; otherwise it prefixes the option with two dashes, parses that as a
 * fresh command line and appends the getHelp text of each action it yields.
 */
package action.type;

import action.ArgumentNames;
import action.BaseAction;

import handler.ArgumentHandler;

@ArgumentNames({"--help", "-h"})
public class Help extends BaseAction {
    // The builder is a field, so calling execute twice on one instance logs the earlier text again
    // with the new text.
    private StringBuilder helpInfo = new StringBuilder();

    @Override
    public void execute() {
        if (cliOption.option == null) {
            cliOption.option = "";
        }
        helpInfo.append("\n");
        if (cliOption.option.equalsIgnoreCase("")) {
            helpInfo.append(generalHelp());
        } else {
            // For "--help run" this parses "--run", so the run action's help is shown; the option
            // must be given without its dashes.
            ArgumentHandler ah = ArgumentHandler.init("--" + cliOption.option);
            ah.getActions().forEach(action -> {
                helpInfo.append(action.getHelp());
            });
        }
        log.info(helpInfo);
    }

    private String generalHelp() {
        StringBuilder generalHelp = new StringBuilder();
        generalHelp.append("Usage: josf [option] [argument] [value] \n");
        generalHelp.append("       josf --run playbook my-playbook-id \n");
        generalHelp.append("       josf --help run \n");
        generalHelp.append("\n");
        generalHelp.append("OPTION          ARGUMENT         VALUE         DESCRIPTION\n");
        generalHelp.append("--config        item name        item value    Configure this JOSF CLI\n");
        generalHelp.append("--run, -r       activity name    activity id   Runs JOSF artifacts\n");
        generalHelp.append("--help          option (ommiting dashes)       This help\n");
        generalHelp.append("--verify, -v                                   Verify the JOSF CLI configuration\n");
        generalHelp.append("--version                                      Retrieve version information\n");
        return generalHelp.toString();
    }

    @Override
    public String getHelp() {
        // Reuses the general table, so asking for help on help prints the same text as plain
        // --help.
        return generalHelp();
    }
}
