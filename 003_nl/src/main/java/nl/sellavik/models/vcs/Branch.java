/*
 * Mutable holder for one branch's name, its ahead and behind counts, its status flags and its last
 * commit.
 */
package nl.sellavik.models.vcs;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Branch {
  String name;
  int countAhead;
  int countBehind;
  boolean isActive;
  boolean isRemoteHead;
  boolean hasRemoteBranch;
  CommitLog lastCommit;
}
