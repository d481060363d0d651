/*
 * Action for --config that shows, resets or changes configuration items, depending on the option.
 * A null or empty option prints every item with its value, "default" or "reset" restores all
 * defaults, and any other option names one item to set to the given value. Errors are not thrown
 * out of execute; an IllegalArgumentException or IOException is wrapped in an ActionException and
 * stored in the action result for the caller to read.
 */
package action.type;

import action.ActionException;
import action.ArgumentNames;
import action.BaseAction;

import config.ConfigurationItem;

import java.io.IOException;

/**
 * Both flag spellings map to this action through the annotation.
 */
@ArgumentNames({"--config"})
public class Configuration extends BaseAction {

    @Override
    public void execute() {
        try {
            //If no option was given then use an empty string to enter the first case
            if (cliOption.option == null) cliOption.option = "";
            // Switching on a null String throws NullPointerException, so the replacement above
            // also keeps this switch from failing.
            switch (cliOption.option) {
                case "": {
                    StringBuilder currentConfiguration = new StringBuilder();
                    currentConfiguration.append("Current configuration:\n");
                    for (ConfigurationItem item : ConfigurationItem.values()) {
                        // Enum names become lower-case with dashes, so an item whose toString is
                        // LOG_LEVEL is listed as " - log-level => " and its value; %n ends each
                        // line with the platform separator.
                        currentConfiguration.append(String.format(" - %s => %s%n", item.toString().replaceAll("_","-").toLowerCase(), item.getValue()));
                    }
                    log.info(currentConfiguration.toString());
                }
                break;
                case "default":
                // The "default" label has no body of its own, so both words reach this reset
                // block.
                case "reset": {
                    // Reset every item to its default value
                    for (ConfigurationItem item : ConfigurationItem.values()) {
                        // An exception from set ends the loop, leaving items before it already
                        // reset and the rest unchanged.
                        item.set(item.getDefault());
                    }
                }
                break;

                default: {
                    // Setting an item needs both a name and a value; a name without a value falls
                    // to the else branch.
                    if (cliOption.value != null) {
                        // Any IllegalArgumentException from the lookup or the set is caught below
                        // and recorded, not thrown to the caller.
                        ConfigurationItem configurationItem = ConfigurationItem.getEnum(cliOption.option);
                        configurationItem.set(cliOption.value);
                        // With option "log-level" and value "DEBUG" this logs "Configuration for
                        // log-level is set to DEBUG".
                        log.info(String.format("Configuration for %s is set to %s", cliOption.option, cliOption.value));
                    } else {
                        String failReason = String.format("Please provide a value for the configuration item %s%n" +
                                "Current valid options are:%n" +
                                " - `josf-base-uri` => sets the uri for JOSF%n" +
                                " - `selenium-server` => sets the uri for a selenium server hub%n" +
                                " - `log-level` => sets the log level%n", cliOption.option);
                        // Thrown only to reach the catch below, which stores it in the result with
                        // this text as the cause.
                        throw new IllegalArgumentException(failReason);
                    }
                }
            }
        } catch (IllegalArgumentException noSuchOption) {
            // For option "log-level" the stored error reads "Configuration error for log-level"
            // followed by the cause's text.
            String failString = String.format("Configuration error for %s%n", cliOption.option);
            actionResult.addException(new ActionException(failString, noSuchOption));
        } catch (IOException ioExecption) {
            // A checked IOException from a call in the try block is recorded under this fixed
            // message.
            String failString = "Creating config file failed";
            actionResult.addException(new ActionException(failString, ioExecption));
        }
    }

    @Override
    public String getHelp() {
        // Defaults in the table are read from ConfigurationItem each time, while the column
        // alignment relies on the space padding in the literals.
        StringBuilder help = new StringBuilder();
        help.append("Usage: josf --config [item] [value]\n");
        help.append("\n");
        help.append("ITEM             VALUE                                 DEFAULT\n");
        help.append("josf-base-uri    the base uri of JOSF                  ").append(ConfigurationItem.JOSF_BASE_URI.getDefault()).append("\n");
        help.append("josf-app-uri     the app uri of JOSF                  ").append(ConfigurationItem.JOSF_APP_URI.getDefault()).append("\n");
        help.append("selenium-server  the base uri of your selenium server  ").append(ConfigurationItem.SELENIUM_SERVER.getDefault()).append("\n");
        help.append("log-level        the level of logging (see below)      ").append(ConfigurationItem.LOG_LEVEL.getDefault()).append("\n");
        help.append("                                                       blank item shows current configuration\n");
        help.append("default, reset                                         resets the configuration to the default settings. WARNING: NO CONFIRMATION IS ASKED\n");
        help.append("\n");
        help.append("About setting log-level\n");
        help.append("LEVELS     DESCRIPTION\n");
        help.append("ALL        All levels including custom levels.                                                                      \n");
        help.append("TRACE      Designates finer-grained informational events than the DEBUG.                                            \n");
        help.append("DEBUG      Designates fine-grained informational events that are most useful to debug an application.               \n");
        help.append("INFO       Designates informational messages that highlight the progress of the application at coarse-grained level.\n");
        help.append("WARN       Designates potentially harmful situations.                                                               \n");
        help.append("ERROR      Designates error events that might still allow the application to continue running.                      \n");
        help.append("FATAL      Designates very severe error events that will presumably lead the application to abort.                  \n");
        help.append("OFF        The highest possible rank and is intended to turn off logging.                                           \n");
        return help.toString();
    }
}
