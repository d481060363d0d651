package josf.ai.gpt.models;

import java.util.List;

import lombok.Data;

/**
 * One turn of a chat: who wrote it, its text and, for user prompts, the attachments to send with
 * it.
 */
@Data
public class ChatMessage {
    String owner;
    String text;
    /**
     * There is no default list, so this is null unless attachments are set.
     */
    List<ChatAttachment> attachments;
}
