package josf.ai.gpt.models;

import lombok.Data;

/**
 * A stored chat turn sent back by the client to rebuild a conversation.
 */
@Data
public class HistoryEntry {
    /**
     * Role and content are kept as the client sent them.
     */
    String role;
    String content;
}
