/*
 * Looks up a Property value by name, ignoring case, with a fallback value.
 */
package josf.util;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import josf.adapters.omnext.models.Property;

public class BlueprintUtils {
    /**
     * The first matching property wins and its value is returned even when null; an empty list or
     * no match gives defaultValue. The AtomicReference only lets the lambda set the result.
     */
    public static String getPropertyFromList(List<Property> properties, String propertyKey, String defaultValue) {

        AtomicReference<String> value = new AtomicReference<>(defaultValue);

        properties.stream().filter(property -> {
                    return propertyKey.equalsIgnoreCase(property.name);
                })
                .findFirst()
                .ifPresent((Property action) -> {
                    value.set(action.value);
                });

        return value.get();
    }
}
