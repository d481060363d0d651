package josf.vcs.git;

import josf.action.Status;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One git log line sent over the git websocket: the message and its status.
 */
@Getter
@AllArgsConstructor
public class GitLogObject {
	/**
	 * Both fields are fixed at construction; Lombok gives only getters and the all-argument
	 * constructor.
	 */
	private String message;
	private Status status;
}
