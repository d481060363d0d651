package josf.model.pageObjects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Tells where an item is used: the type of the user ("test case", "step definition",
 * "page action", ...), its id and title, and how many times it uses the item.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ItemUsage {

    private String type;
    private String id;
    private String title;
    /**
     * A boxed Long, so the count is null until it is set.
     */
    private Long usages;
}
