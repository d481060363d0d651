/*
 * Holds the per-playbook summaries written into project.json; the package-private constructor
 * starts with an empty list that the setter can replace.
 */
package josf.storage.workspace;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class ProjectSummary {

    @Getter
    @Setter
    private List<PlaybookSummary> playbookSummaries;

    ProjectSummary() {
        this.playbookSummaries = new ArrayList<PlaybookSummary>();
    }
}
