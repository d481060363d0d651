package josf.model.base;

import java.util.List;

import lombok.Data;

/**
 * A play book is a named, stored set of play lists that are run together.
 */
@Data
public class Playbook {
    private String id;
    private String name;
    private String description;
    /**
     * Null until set, because no default empty list is created.
     */
    private List<PlayList> playLists;
}
