/*
 * Turns the raw command-line words into CLIOption records and then into BaseAction objects. init
 * parses the words once and stores a list that always holds exactly one CLIOption. getActions
 * later matches each option's argument against ArgumentNames annotations on classes in the
 * action.type package and instantiates the matching class. Parsing prefers quoted values and falls
 * back to splitting on spaces when no quote is present.
 */
package handler;

import action.ArgumentNames;
import action.BaseAction;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reflections.Reflections;

public class ArgumentHandler {

    private List<CLIOption> arguments;

    private ArgumentHandler() {
    }

    public static ArgumentHandler init(String... arguments) {
        // Empty input is rejected because parse reads the first word unconditionally.
        if (arguments.length == 0) {
            throw new IllegalArgumentException("No arguments were passed");
        }
        ArgumentHandler ah = new ArgumentHandler();
        ah.arguments = ArgumentHandler.parse(arguments);
        return ah;
    }

    private static List<CLIOption> parse(String... args) {
        List<String> arguments = Arrays.asList(args);
        List<CLIOption> cliOptions = new ArrayList<>();
        // initialise an CLIOption object before trying to fill it
        CLIOption cliOption = new CLIOption();
        // The first word selects the action and the second is stored as option. All words are then
        // joined and rescanned, so the first two words are also part of the text the value search
        // sees.
        cliOption.argument = arguments.get(0);
        if (arguments.size() > 1) {
            cliOption.option = arguments.get(1);
            String argus = String.join(" ", arguments);
            // try to split the arguments on quotes
            Pattern pattern = Pattern.compile("(.*?[\"'`](.*?)[\"'`])");
            Matcher m = pattern.matcher(argus);
            try {
                // For run suite 'My Suite' --env 'dev', the first match gives value My Suite and
                // the second gives setting --env=dev. The key is the first word before the quote,
                // with its hyphens kept. With no quote at all, find fails and group throws
                // IllegalStateException, which selects the space-split branch.
                m.find();
                cliOption.value = m.group(2);
                while (m.find()) {
                    cliOption.settings.put(m.group(1).trim().split(" ")[0], m.group(2));
                }
            } catch (IllegalStateException noQuotesUsed) {
                // grab option space separated from the arguments list
                String[] spaceSplitted = argus.split(" ");
                // With only an argument and an option there is no value.
                if (spaceSplitted.length > 2) cliOption.value = spaceSplitted[2];
                // if there are more space separated  arguments
                if (spaceSplitted.length > 3) {
                    // Words after the value pair up as key then value, so run suite mine --env dev
                    // gives value mine and setting --env=dev. i advances twice per pair, and a
                    // trailing key without a value is dropped.
                    for (int i = 3; i + 1 < spaceSplitted.length; i++) {
                        cliOption.settings.put(spaceSplitted[i].trim().split(" ")[0], spaceSplitted[++i]);
                    }
                }
            }
        }
        cliOptions.add(cliOption);
        return cliOptions;
    }

    public List<CLIOption> getOptions() {
        return this.arguments;
    }

    /**
     * Each call rebuilds the actions, creating fresh instances and rescanning the classpath.
     */
    public List<BaseAction> getActions() {
        List<BaseAction> cliActions = new ArrayList<>();
        this.arguments.forEach(argument -> cliActions.add(parse(argument)));
        return cliActions;
    }

    private BaseAction parse(CLIOption cliOption) {
        AtomicReference<BaseAction> action = new AtomicReference<>();
        // Runs a new Reflections scan for each option, finding classes under action.type that
        // carry ArgumentNames.
        Reflections ref = new Reflections("action.type");
        Set<Class<?>> cliActions = ref.getTypesAnnotatedWith(ArgumentNames.class);
        for (Class<?> cl : cliActions) {
            ArgumentNames argumentNames = cl.getAnnotation(ArgumentNames.class);
            // An AtomicReference holds the result because the lambda cannot assign a local
            // variable. If several classes claim the same name, the one visited last wins, in the
            // set's iteration order.
            Arrays.asList(argumentNames.value()).forEach(arg -> {
                // compare the argument names without hyphens
                arg = arg.replaceAll("-", "");
                if (arg.equals(cliOption.argument.replaceAll("-", ""))) {
                    try {
                        // Needs a public no-argument constructor; reflection failures become an
                        // IllegalArgumentException naming the class.
                        BaseAction newAction = (BaseAction) cl.getConstructor().newInstance();
                        newAction.setCLIOption(cliOption);
                        action.set(newAction);
                    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException constructionException) {
                        throw new IllegalArgumentException(String.format("Inaccessible class `%s`", cl.getName()));
                    }
                }
            });
        }
        if (action.get() == null) {
            // reference action class by annotation on the argument didn't succeed
            throw new IllegalArgumentException(String.format("Unknown argument `%s`", cliOption.argument));
        } else {
            return action.get();
        }
    }
}
