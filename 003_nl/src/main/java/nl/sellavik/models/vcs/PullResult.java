/*
 * Result of a pull, recording only whether a merge is in progress.
 */
package nl.sellavik.models.vcs;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class PullResult {
  boolean isMerging;
}
