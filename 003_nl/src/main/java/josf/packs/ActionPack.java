package josf.packs;

import java.io.IOError;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.ObjectStrategy;
import josf.util.Logger;

import org.apache.commons.io.FilenameUtils;

import webApp.Starter;

/**
 * Holds a reference to action classes. Action classes are loaded into memory as a
 * list.
 */
public class ActionPack {

    private static String actionPackBaseLocation;
    private static List<Class<BaseAction>> actionClasses;
    private static List<Class<ObjectStrategy>> objectStrategyClasses;

    private static Logger LOG = Logger.getLogger(ActionPack.class.getName());

    static {
        if (Starter.config != null) {
            // Without "actionPackPath" the packs are read from the build folder: the one Maven
            // module compiles 002_actions and 004_execute into target/classes, a pack named
            // "classes".
            actionPackBaseLocation = Starter.config.getString("actionPackPath", "target");
        } else {
            actionPackBaseLocation = "../action-packs";
        }
    }

    private ActionPack() { }

    /**
     * Get all base action classes available in the action packs
     *
     * @return a list of available classes
     */
    public static List<Class<BaseAction>> getActionClasses() {
        if (actionClasses == null) {
            loadActionPacks();
        }
        return actionClasses;
    }

    /**
     * Get all object strategy classes available in the action packs
     *
     * @return a list of available classes
     */
    public static List<Class<ObjectStrategy>> getObjectStrategyClasses() {
        if (objectStrategyClasses == null) {
            loadActionPacks();
        }
        return objectStrategyClasses;
    }

    /**
     * Get all actions available in the action packs
     *
     * @return a stream of available action annotations
     */
    public static Stream<JosfAction> getActions() {
        List<JosfAction> actionAnnotations = new ArrayList<>();
        List<Class<BaseAction>> baseclasses = getActionClasses();
        baseclasses.forEach(actionClass -> actionAnnotations.add(actionClass.getAnnotation(JosfAction.class)));
        // Classes without the annotation are dropped, and the result is ordered by pack name.
        return actionAnnotations.stream().filter(Objects::nonNull).sorted(Comparator.comparing(JosfAction::actionPack));
    }

    /**
     * Get all object strategies available in the action packs
     *
     * @return a stream of available object strategy annotations
     */
    public static Stream<JosfObjectStrategy> getObjectStrategies() {
        List<JosfObjectStrategy> objectStrategies = new ArrayList<>();
        List<Class<ObjectStrategy>> baseclasses = getObjectStrategyClasses();
        baseclasses.forEach(webObjectStrategyClass -> objectStrategies.add(webObjectStrategyClass.getAnnotation(JosfObjectStrategy.class)));
        // Classes without the annotation are dropped, and the result is ordered by strategy name.
        return objectStrategies.stream().filter(Objects::nonNull).sorted(Comparator.comparing(JosfObjectStrategy::by));
    }

    /**
     * initializes the action pack classes
     */
    private static void loadActionPacks() {
        // Both lists are replaced together at the end, so this check runs the scan at most once
        // per successful entry.
        if (ActionPack.actionClasses == null && ActionPack.objectStrategyClasses == null) {
            // Empty lists are published first so a getter called during the scan sees a non-null
            // list rather than starting a second scan.
            ActionPack.actionClasses = new ArrayList<>();
            ActionPack.objectStrategyClasses = new ArrayList<>();
            List<Class<BaseAction>> actionClasses = new ArrayList<>();
            List<Class<ObjectStrategy>> objectStrategyClasses = new ArrayList<>();
            Path actionPackBasePath = Paths.get(actionPackBaseLocation);
            // A missing or unreadable base path is logged below and leaves both lists empty, and
            // they stay empty because neither is null again.
            try (Stream<Path> paths = Files.walk(actionPackBasePath)) {
                paths
                        .filter(p -> Files.isRegularFile(p))
                        .filter(f -> FilenameUtils.isExtension(f.toFile().getName(), "class"))
                        .forEach(f -> {
                            try {
                                StringBuilder className = new StringBuilder(f.getFileName().toString());
                                // The relative path is cut out of the file URI by searching for
                                // the configured location text, so the location must appear
                                // literally in the absolute URI path.
                                int index = f.toUri().getPath().indexOf(actionPackBaseLocation);
                                String relativePath = f.toUri().getPath().substring(index).replace(actionPackBaseLocation, "").replace("//", "/").replaceFirst("/","");
                                // The first path segment is the pack name and doubles as the class
                                // path root for that pack.
                                String[] parts = relativePath.split("/");
                                String pack = parts[0];
                                // For "pack/a/b/C.class" the segments are joined with dots and the
                                // pack prefix and ".class." suffix are stripped, giving "a.b.C"; a
                                // file directly in a pack keeps its bare file name without
                                // ".class".
                                if (parts.length > 2) {
                                    className = new StringBuilder();
                                    for(String packPart : parts){ className.append(packPart).append("."); }
                                    className = new StringBuilder(className.toString().replace(".class.", "").replace(pack+".", ""));
                                } else {
                                    className = new StringBuilder(className.toString().replace(".class", ""));
                                }
                                Path root = Paths.get(actionPackBaseLocation).toAbsolutePath();
                                Path loc = Paths.get(root.toString(), pack);
                                // Each class file gets its own loader rooted at its pack
                                // directory, so classes from different packs never share a loader.
                                try {
                                    // The loader stays open because the recorded classes load
                                    // their dependencies through it when used.
                                    URLClassLoader loader = new URLClassLoader(new URL[] { loc.toUri().toURL() });
                                    // A class that is both an action and an object strategy is
                                    // recorded only as an action.
                                    // Only annotated classes are actions and strategies of a pack; the build
                                    // folder also holds the core's base classes.
                                    if (BaseAction.class.isAssignableFrom(loader.loadClass(className.toString())) && loader.loadClass(className.toString()).isAnnotationPresent(JosfAction.class)) {
                                        LOG.debug("BaseAction file found: " + className.toString());
                                        Class<BaseAction> actionClass = (Class<BaseAction>) loader.loadClass(className.toString());
                                        actionClasses.add(actionClass);
                                    } else if (ObjectStrategy.class.isAssignableFrom(loader.loadClass(className.toString())) && loader.loadClass(className.toString()).isAnnotationPresent(JosfObjectStrategy.class)) {
                                        LOG.debug("ObjectStrategy file found: " + className.toString());
                                        Class<ObjectStrategy> objectStrategyClass = (Class<ObjectStrategy>) loader.loadClass(className.toString());
                                        objectStrategyClasses.add(objectStrategyClass);
                                    } else {
                                        LOG.debug("Class file found: " + className.toString());
                                    }
                                } catch (IOException | ClassNotFoundException | LinkageError e) {
                                    LOG.error("Unable to load action into class path.", e);
                                }
                            } catch (IOError error) {
                                LOG.error("Action pack path is malformed", error);
                            }
                        });
            } catch (IOException e) {
                LOG.error("An error occurred during action pack loading", e);
            }
            // Local lists are assigned last so callers see the full result only after the walk
            // ends.
            ActionPack.actionClasses = actionClasses;
            ActionPack.objectStrategyClasses = objectStrategyClasses;
        }
    }
}
