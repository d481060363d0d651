/*
 * Streams chat completions from an Ollama server through its OpenAI-compatible endpoint, keeping
 * the conversation in the inherited chat history. ask appends the user turn, serializes the whole
 * history into a streaming request and reads the server-sent-event lines as they arrive,
 * forwarding reasoning, content and token usage to the callbacks. Before sending, it looks up the
 * model's context window via fetchContextWindow and caches it per model name in a static map, so
 * usage can also be reported as a percentage. When the stream ends with [DONE], the collected
 * content becomes an assistant turn, so the next call resends it.
 */
package josf.ai.gpt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.storage.workspace.OllamaGPTSettings;
import josf.util.ObjectMapper;

public class OllamaGPT extends GPT {
    /**
     * Shared by every instance and keyed only by model name, so the first lookup for a model is
     * reused for the life of the process, including a failed lookup that yielded 0.
     */
    private static final Map<String, Long> modelContextWindowCache = new ConcurrentHashMap<>();
    private HttpClient client;
    /**
     * Base URL: request paths such as /v1/chat/completions and /api/show are appended to it
     * verbatim.
     */
    private String endpoint;
    private String modelName;

    public OllamaGPT(OllamaGPTSettings settings) {
        endpoint = settings.getConnectionString();
        modelName = settings.getModelName();

        client = HttpClient.newBuilder().build();
    }

    @Override
    public void ask(ChatMessage message, Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone) {
        String prompt = message.getText();
        ObjectNode root = ObjectMapper.getMapper().createObjectNode();
        ArrayNode messages = root.putArray("messages");
        root.put("model", modelName);
        root.put("stream", true);

        ObjectNode options = root.putObject("options");
        // Temperature 0 asks the server for the least random sampling.
        options.put("temperature", 0.0);

        ChatMessage userMessage = new ChatMessage();
        userMessage.setOwner("user");
        userMessage.setText(prompt);
        chatHistory.add(userMessage);
        // Runs after the user turn is appended and before serialization, so anything it adds to
        // the history goes into this request.
        addAttachments();

        // Every history entry is sent with its owner as the role, so the server receives the full
        // conversation on every call.
        messages.addAll(
            chatHistory.stream().map(chat -> {
                ObjectNode messageNode = ObjectMapper.getMapper().createObjectNode();
                messageNode.put("role", chat.getOwner());
                messageNode.put("content", chat.getText());
                return messageNode;
            }).toList()
        );

        String body = root.toString();
        // The first call for a model blocks the calling thread, because fetchContextWindow sends a
        // synchronous request; later calls read the cache.
        long contextWindow = modelContextWindowCache.computeIfAbsent(modelName, this::fetchContextWindow);

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(endpoint + "/v1/chat/completions"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();

        client.sendAsync(request, HttpResponse.BodyHandlers.ofLines())
            .thenAccept(resp -> {
                List<String> completeResponse = new ArrayList<>();
                
                // Lines are handled one at a time as the stream delivers them, on the thread that
                // completes the response future rather than the caller's thread.
                resp.body().forEach(line -> {
                    // Any line that is not an SSE data line is tried as plain JSON, which is how
                    // an error body arrives; lines that fail to parse are dropped.
                    if (!line.startsWith("data:")) {
                        try {
                            JsonNode json = ObjectMapper.getMapper().readTree(line);
                            JsonNode error = json.at("/error");

                            if (error != null && !error.isMissingNode()) {
                                JsonNode errorMessage = json.at("/error/message");
                                onError.accept(new Exception(errorMessage.asText()));
                            }
                        } catch (JsonProcessingException e) {
                            // Lines that are neither SSE data nor JSON are ignored
                        }

                        return;
                    }

                    // Strips the five-character data: prefix and the space after it, so 'data:
                    // [DONE]' becomes '[DONE]'.
                    String payload = line.substring(5).trim();

                    if (payload.equals("[DONE]")) {
                        // onDone runs before the assistant turn is recorded, and that turn holds
                        // only content text, never reasoning.
                        onDone.run();

                        ChatMessage assistantMessage = new ChatMessage();
                        assistantMessage.setOwner("assistant");
                        assistantMessage.setText(String.join("", completeResponse));

                        chatHistory.add(assistantMessage);
                        return;
                    }

                    try {
                        JsonNode json = ObjectMapper.getMapper().readTree(payload);
                        JsonNode usage = json.at("/usage");

                        if (usage != null && !usage.isMissingNode()) {
                            long promptTokens = usage.at("/prompt_tokens").asLong(0);
                            long completionTokens = usage.at("/completion_tokens").asLong(0);
                            // Gives the share of the window used by the prompt as a truncated
                            // integer: 2048 prompt tokens in an 8192 window gives 204800 / 8192 =
                            // 25. An unknown window (0) reports 0.
                            long pct = contextWindow > 0 ? (promptTokens * 100 / contextWindow) : 0;
                            onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE,
                                "input_tokens=" + promptTokens + ",context_window=" + contextWindow + ",pct=" + pct).toString());
                            onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE,
                                "output_tokens=" + completionTokens).toString());
                        }

                        JsonNode content = json.at("/choices/0/delta/content");
                        JsonNode reasoning = json.at("/choices/0/delta/reasoning");

                        // When a delta carries both, reasoning takes precedence, and only content
                        // is collected into the stored answer.
                        if (reasoning != null && !reasoning.isMissingNode() && !reasoning.asText().isEmpty()) {
                            onChunk.accept(new ResponseChunk(ResponseChunkType.REASONING, reasoning.asText()).toString());
                        } else if (content != null && !content.isMissingNode() && !content.asText().isEmpty()) {
                            onChunk.accept(new ResponseChunk(ResponseChunkType.CHUNK, content.asText()).toString());
                            completeResponse.add(content.asText());
                        }
                    } catch (Exception e) {
                        // A bad chunk is reported, but the loop goes on with the next line.
                        onError.accept(e);
                    }
                });
            })
            .exceptionally(err -> {
                // Receives failures of the request itself and any exception that escapes the line
                // loop; returning null ends the chain.
                onError.accept(err);
                return null;
            });
    }

    /**
     * Asks the server's /api/show for the model's details and reads the key llama.context_length
     * under model_info. It returns 0 when that key is absent or anything fails, so 0 means
     * unknown.
     */
    private long fetchContextWindow(String name) {
        try {
            ObjectNode showBody = ObjectMapper.getMapper().createObjectNode();
            showBody.put("model", name);

            HttpRequest showRequest = HttpRequest.newBuilder()
                .uri(URI.create(endpoint + "/api/show"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(showBody.toString()))
                .build();

            HttpResponse<String> response = client.send(showRequest, HttpResponse.BodyHandlers.ofString());
            JsonNode json = ObjectMapper.getMapper().readTree(response.body());
            JsonNode contextLength = json.at("/model_info/llama.context_length");

            if (contextLength == null || contextLength.isMissingNode()) {
                return 0;
            }

            return contextLength.asLong();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
