/*
 * Stored model of a page, holding its page objects and page actions with separate ordering lists,
 * plus tags; unknown JSON properties are ignored when reading.
 */
package josf.model.pageObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import josf.model.StorableObjectModel;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PageObjectModel extends StorableObjectModel{

    @Getter
    @Setter
    private String[] tags;
    @Getter
    @Setter
    private List<PageObject> objectList;
    @Getter
    @Setter
    private List<String> pageObjectOrder;
    @Getter
    @Setter
    private List<PageAction> actionList;
    @Getter
    @Setter
    private List<String> pageActionOrder;
    @Getter
    @Setter
    private String foreignKey;

    /**
     * Sets the inherited object type on every new instance, including those built during
     * deserialization.
     */
    public PageObjectModel() {
        setObjectType("PageObjectModel");
    }

}
