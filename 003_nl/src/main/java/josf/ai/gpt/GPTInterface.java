/*
 * Lists the chat calls in their order of use: start, optional history restore and attachment
 * preparation, then ask, whose answer streams through callbacks.
 */
package josf.ai.gpt;

import java.util.List;
import java.util.function.Consumer;

import josf.ai.gpt.models.ChatAttachment;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.HistoryEntry;

public interface GPTInterface {

    void start(ChatContext context);

    public void prepareAttachments(List<ChatAttachment> attachments);

    void restoreHistory(List<HistoryEntry> history);

    void ask(ChatMessage message, Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone);
}
