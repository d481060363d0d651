/*
 * Holds one comparison result: the name and id of a module, screen or component, and how it
 * changed.
 */
package nl.sellavik.receivePorts.blueprint;

import lombok.Getter;

public class BlueprintDifference {

    @Getter
    String name;
    @Getter
    String id;
    @Getter
    BlueprintDifferenceType type;

    BlueprintDifference(String name, String id, BlueprintDifferenceType type) {
        this.name = name;
        this.id = id;
        this.type = type;
    }
}
