/*
 * Holds the feature set, context id and preferred location sort order for a form filler; the add
 * and remove methods return the same instance so calls can be chained.
 */
package josf.ai.FormFiller;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class FormFillerConfiguration {
    /**
     * Starts empty, so hasFeature is false for every feature until addFeature is called; adding a
     * feature twice has no extra effect.
     */
    Set<FormFillerFeature> features = new HashSet<>();
    String contextId;
    List<String> prefferedLocationSortOrder;

    public boolean hasFeature(FormFillerFeature feature) {
        return features.contains(feature);
    }

    public FormFillerConfiguration addFeature(FormFillerFeature feature) {
        features.add(feature);
        return this;
    }

    public FormFillerConfiguration removeFeature(FormFillerFeature feature) {
        features.remove(feature);
        return this;
    }

}
