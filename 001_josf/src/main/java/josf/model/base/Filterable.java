package josf.model.base;

import java.util.List;

import lombok.Data;

/**
 * Inclusion information of a play list: the tags used by the plain filters and the query used by
 * the advanced filters.
 */
@Data
public class Filterable {
    /**
     * Each tag is a regular expression that must match a whole tag.
     */
    private List<String> tagList;
    /**
     * Tag query parsed by the file tag query parser.
     */
    private String query;
}
