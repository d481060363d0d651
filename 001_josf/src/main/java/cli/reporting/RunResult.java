/*
 * Mutable holder, through Lombok accessors, for a run's status, id and attempt number.
 */
package cli.reporting;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RunResult {
    String status;
    private String runId;
    private int attempt;
}
