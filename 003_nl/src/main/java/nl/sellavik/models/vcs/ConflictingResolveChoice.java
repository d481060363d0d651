/*
 * Which side of a merge conflict to keep: ours or theirs.
 */
package nl.sellavik.models.vcs;

public enum ConflictingResolveChoice {
  OURS,
  THEIRS
}
