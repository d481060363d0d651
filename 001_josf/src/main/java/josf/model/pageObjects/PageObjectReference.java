/*
 * Points to a single object on a page by both identifiers.
 */
package josf.model.pageObjects;

import lombok.Getter;
import lombok.Setter;

public class PageObjectReference {

    @Getter
    @Setter
    private String pageId;
    @Getter
    @Setter
    private String objectId;
}
