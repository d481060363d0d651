/*
 * Starts the CLI: loads configuration, turns the arguments into actions and runs each one in order
 * after pointing configuration at its project. An IOException raised anywhere in the try block is
 * logged and ends the run, skipping any actions left.
 */
import config.Configuration;

import handler.ActionHandler;
import handler.ArgumentHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CLI {

    private static Logger log = LogManager.getLogger(CLI.class);

    public static void main(String... args) {

        try {
            Configuration.init();

            // With no arguments the run behaves as if only --version had been given.
            if (args.length == 0) args = new String[]{"--version"};

            ArgumentHandler argumentHandler = ArgumentHandler.init(args);
            argumentHandler.getActions().forEach(cliAction -> {
                // A projectPath setting wins over a project setting for the same action.
                if (cliAction.cliOption.settings.containsKey("projectPath")) {
                    Path projectPath = Paths.get(cliAction.cliOption.settings.get("projectPath")).toAbsolutePath();
                    Configuration.projectSetup(projectPath);
                } else {
                    Configuration.projectName = cliAction.cliOption.settings.get("project");
                }

                ActionHandler.init(cliAction).execute();
            });
        } catch (IOException readError) {
            log.error("Failed getting the configuration. Using default values");
        }
    }

}
