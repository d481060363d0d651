/*
 * Repository snapshot holding the merge flag, conflicting files and branch list.
 */
package nl.sellavik.models.vcs;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RepositoryState {
  boolean merging;
  ConflictingFiles conflictingFiles;
  List<Branch> branches;
}
