package josf.action;

import lombok.Data;

/**
 * The result of an executed action: its JOSF status and the overall success/failure message.
 */
@Data
public class Result {
    /**
     * Both fields stay null until the action sets them.
     */
    private Status status;
    private String message;
}
