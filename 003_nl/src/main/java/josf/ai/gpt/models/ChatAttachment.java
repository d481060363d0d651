package josf.ai.gpt.models;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Extra material sent along with a prompt; the attachment holds its text (for API_HOST the host
 * id until it is expanded).
 */
@Data
@NoArgsConstructor
public class ChatAttachment {
    ChatAttachmentType type;
    String attachment;

    /**
     * Sets only the type. The attachment text stays null until it is set.
     */
    public ChatAttachment(ChatAttachmentType type) {
        this.type = type;
    }
}
