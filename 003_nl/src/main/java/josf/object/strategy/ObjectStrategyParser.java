/*
 * Turns a location string into a new ObjectStrategy. The text before the first '=' is matched
 * against the JosfObjectStrategy 'by' value of each class ActionPack has loaded. The matching
 * class is built through its public no-argument constructor and is given the whole location
 * string.
 */
package josf.object.strategy;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import josf.packs.ActionPack;

/**
 * Returns an object strategy for the specified location
 * 'by' refers to the name of the object strategy
 */
public class ObjectStrategyParser {

    public ObjectStrategy parse(String strategyLocation) {

        // For "xpath=//div" the key is "xpath"; a string without '=' is used whole as the key.
        String strategy = strategyLocation.split("=")[0];
        List<Class<ObjectStrategy>> actualClasses = ActionPack.getObjectStrategyClasses();

        for (Class<ObjectStrategy> objectStrategyClass : actualClasses) {

            JosfObjectStrategy annotation = objectStrategyClass.getAnnotation(JosfObjectStrategy.class);
            if (annotation != null && annotation.by().equals(strategy)) {
                try {
                    ObjectStrategy objectStrategy = objectStrategyClass.getConstructor().newInstance();
                    objectStrategy.setStrategyLocation(strategyLocation);
                    return objectStrategy;
                } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException constructionException) {
                    // The first annotated class with a matching key wins; if its constructor
                    // fails, an IllegalArgumentException is thrown and later classes are not
                    // tried.
                    throw new IllegalArgumentException(String.format("Inaccessible class `%s`", objectStrategyClass.getName()));
                }
            }
        }

        throw new IllegalArgumentException(String.format("Strategy `%s` not found", strategy));
    }
}
