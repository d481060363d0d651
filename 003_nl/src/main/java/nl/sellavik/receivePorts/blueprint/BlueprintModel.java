/*
 * Stored blueprint record extending StorableObjectModel with an app key and a list of versions
 * that starts empty; setVersions replaces the list reference rather than copying it.
 */
package nl.sellavik.receivePorts.blueprint;

import java.util.ArrayList;
import java.util.List;

import josf.model.StorableObjectModel;

import lombok.Getter;
import lombok.Setter;

public class BlueprintModel extends StorableObjectModel {

    private List<BlueprintVersion> versions = new ArrayList<>();

    @Setter
    @Getter
    private String appKey;

    BlueprintModel() {
    }

    public void setVersions(List<BlueprintVersion> versions) {
        this.versions = versions;
    }

    public List<BlueprintVersion> getVersions() {
        return versions;
    }
}
