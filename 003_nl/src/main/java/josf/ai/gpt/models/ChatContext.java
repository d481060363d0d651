/*
 * Holds per-chat settings: two ids, four capability flags, a test context id and a task, with
 * accessors generated by Lombok.
 */
package josf.ai.gpt.models;

import lombok.Data;

@Data
public class ChatContext {
    String projectId;
    String conversationId;

    boolean canUseTestcases;
    boolean canUsePageActions;
    boolean canUseQueries;
    boolean canUseAPIs;

    String testContextId;

    ChatTask task;
}
