/*
 * Summary of a fetch: change counts, the current branch, and whether the remote could be reached,
 * with any error text.
 */
package nl.sellavik.models.vcs;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FetchResult {
  int remoteChanges;
  int stagedChanges;
  int uncommittedChanges;
  int conflictingFiles;
  String changeMessage;
  Branch currentBranch;
  Boolean remoteAvailable;
  String remoteError;
}
