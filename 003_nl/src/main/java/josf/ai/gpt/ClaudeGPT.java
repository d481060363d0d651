/*
 * Sends the chat to an Anthropic Messages endpoint as a streamed request and turns the stream
 * events into ResponseChunk strings for the caller. Each ask appends the user's text and any
 * pending attachments to the inherited history, replays the whole history into a request, and
 * streams usage, reasoning and answer text back through onChunk. When the stream ends without
 * error, the joined answer text is appended as an "assistent" message, so the next ask sends it
 * back as context. Context window sizes are looked up once per model name and shared by every
 * instance.
 */
package josf.ai.gpt;

import com.anthropic.client.AnthropicClientAsync;
import com.anthropic.client.okhttp.AnthropicOkHttpClientAsync;
import com.anthropic.core.http.AsyncStreamResponse;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.RawMessageStreamEvent;
import com.anthropic.models.messages.ThinkingConfigAdaptive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.storage.workspace.AzureClaudeGPTSettings;
import josf.storage.workspace.ClaudeGPTSettings;

public class ClaudeGPT extends GPT {
    /**
     * Upper bound on tokens the model may produce per reply, passed as maxTokens on every request.
     */
    private static final long DEFAULT_MAX_TOKENS = 16_000;
    /**
     * Static, so the first lookup for a model name serves all later ClaudeGPT instances in the
     * process.
     */
    private static final Map<String, Long> modelContextWindowCache = new ConcurrentHashMap<>();
    private final AnthropicClientAsync client;
    private final String deploymentName;

    /**
     * Azure-style settings give an explicit endpoint, which is normalized to a base URL before the
     * client is built.
     */
    public ClaudeGPT(AzureClaudeGPTSettings settings) {
        deploymentName = settings.getModelName();
        client = AnthropicOkHttpClientAsync.builder().apiKey(settings.getApiKey())
                .baseUrl(normalizeBaseUrl(settings.getConnectionString()))
                .build();
    }

    /**
     * Strips a trailing "/v1/messages" first, then a trailing "/messages", then one trailing
     * slash; for example "base/v1/messages" becomes "base" and "base/" becomes "base".
     */
    private static String normalizeBaseUrl(String url) {
        String normalized = url.replaceAll("/v1/messages$", "").replaceAll("/messages$", "");
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * No base URL is set here, so the client uses its default endpoint.
     */
    public ClaudeGPT(ClaudeGPTSettings settings) {
        deploymentName = settings.getModelName();
        client = AnthropicOkHttpClientAsync.builder().apiKey(settings.getApiKey())
                .build();
    }

    @Override
    public void ask(ChatMessage message, Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone) {
        ChatMessage userMessage = new ChatMessage();
        userMessage.setOwner("user");
        userMessage.setText(message.getText());
        this.chatHistory.add(userMessage);

        // Runs after the user message is added, so attachment messages follow the question in the
        // history.
        addAttachments();

        MessageCreateParams.Builder chatBuilder = MessageCreateParams.builder()
                .model(deploymentName)
                .maxTokens(DEFAULT_MAX_TOKENS)
                .thinking(ThinkingConfigAdaptive.builder().build());

        // Messages whose owner is none of "system", "user" or "assistent" are skipped, and a null
        // owner throws here.
        this.chatHistory.forEach(chat -> {
            if (chat.getOwner().equals("system")) {
                chatBuilder.system(chat.getText());
            } else if (chat.getOwner().equals("user")) {
                chatBuilder.addUserMessage(chat.getText());
            } else if (chat.getOwner().equals("assistent")) {
                chatBuilder.addAssistantMessage(chat.getText());
            }
        });

        final List<String> fullResponse = new ArrayList<>();

        // The lookup blocks on the async call; a missing value, an interruption or any failure
        // falls back to 200_000, and that fallback is cached too, so it is not retried for that
        // model.
        long contextWindow = modelContextWindowCache.computeIfAbsent(deploymentName, id -> {
            try {
                return client.models().retrieve(id).get().maxInputTokens().orElse(200_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 200_000L;
            } catch (Exception e) {
                return 200_000L;
            }
        });

        client.messages().createStreaming(chatBuilder.build())
                .subscribe(new AsyncStreamResponse.Handler<RawMessageStreamEvent>() {
                    @Override
                    public void onNext(RawMessageStreamEvent event) {
                        event.messageStart().ifPresent(start -> {
                            long inputTokens = start.message().usage().inputTokens();
                            // Integer percentage, truncated; for example 50_000 input tokens in a
                            // 200_000 window gives 25, and a non-positive window reports 0.
                            long pct = contextWindow > 0 ? inputTokens * 100 / contextWindow : 0;
                            onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE,
                                    "input_tokens=" + inputTokens + ",context_window=" + contextWindow + ",pct=" + pct).toString());
                        });
                        event.messageDelta().ifPresent(delta -> {
                            long outputTokens = delta.usage().outputTokens();
                            onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, "output_tokens=" + outputTokens).toString());
                        });
                        event.contentBlockDelta().ifPresent(blockDelta -> {
                            blockDelta.delta().thinking().ifPresent(thinkingDelta ->
                                    onChunk.accept(new ResponseChunk(ResponseChunkType.REASONING, thinkingDelta.thinking()).toString())
                            );
                            blockDelta.delta().text().ifPresent(textDelta -> {
                                String text = textDelta.text();
                                onChunk.accept(new ResponseChunk(ResponseChunkType.CHUNK, text).toString());
                                // Only answer text is kept for history; reasoning deltas are
                                // streamed but not stored.
                                fullResponse.add(text);
                            });
                        });
                    }

                    @Override
                    public void onComplete(Optional<Throwable> error) {
                        // On error the user and attachment messages stay in history, but no
                        // assistant answer is added.
                        if (error.isPresent()) {
                            onError.accept(error.get());
                        } else {
                            onDone.run();
                            ChatMessage assistentAnswer = new ChatMessage();
                            assistentAnswer.setOwner("assistent");
                            assistentAnswer.setText(String.join("", fullResponse));
                            chatHistory.add(assistentAnswer);
                        }
                    }
                });
    }
}
