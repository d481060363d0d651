/*
 * Groups test objects under an id and title; unknown JSON properties are skipped on
 * deserialization.
 */
package josf.model.pageObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import josf.model.testStep.TestObject;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PageObject {

    @Getter
    @Setter
    private String id;
    @Getter
    @Setter
    private String title;
    @Getter
    @Setter
    private String objectType;
    @Getter
    @Setter
    private List<TestObject> testObjects;
    @Setter
    private String index;
    @Getter
    @Setter
    private String foreignKey;

    /**
     * A null index is replaced by "1" and stored, so later calls and serializers see "1" too.
     */
    public String getIndex() {
        if (index == null) {
            index = "1";
        }
        return index;
    }

}
