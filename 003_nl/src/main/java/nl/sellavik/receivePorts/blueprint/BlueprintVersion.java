/*
 * Describes one stored blueprint version. Its id names the JSON file BlueprintDifferenceController
 * loads, the other fields are plain strings with Lombok accessors, and the no-argument constructor
 * leaves every field null.
 */
package nl.sellavik.receivePorts.blueprint;

import lombok.Getter;
import lombok.Setter;

public class BlueprintVersion {

    @Setter @Getter private String id;
    @Setter @Getter private String date;
    @Setter @Getter private String name;
    @Setter @Getter private String version;
    @Setter @Getter private String revision;
    @Setter @Getter private String branch;
    @Setter @Getter private String technology;
    @Setter @Getter private String scanId;

    public BlueprintVersion(String id) {
        this.id = id;
    }

    public BlueprintVersion() {

    }
}
