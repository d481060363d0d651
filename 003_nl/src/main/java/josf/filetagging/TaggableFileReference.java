package josf.filetagging;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A test file (a gherkin scenario or a traditional test case) reduced to what the tag filter
 * queries need: its id, its name and its tags.
 */
@Getter
@Setter
public class TaggableFileReference {

    private String id;
    private String name;
    private List<String> tags;

    public TaggableFileReference(String id, String name, List<String> tags) {
        this.id = id;
        this.name = name;
        // A null tag list becomes empty, so hasTag works without a null check.
        this.tags = tags == null ? new ArrayList<>() : tags;
    }

    public boolean hasTag(String tag) {
        // This is an exact, case-sensitive match on the whole tag.
        return tags.contains(tag);
    }
}
