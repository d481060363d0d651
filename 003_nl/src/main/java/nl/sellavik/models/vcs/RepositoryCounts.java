/*
 * Ahead, behind and uncommitted counts, each starting at zero.
 */
package nl.sellavik.models.vcs;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RepositoryCounts {
  int aheadCount = 0;
  int behindCount = 0;
  int uncommittedCount = 0;
}
