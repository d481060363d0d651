/*
 * Each request to the JDK HttpServer is recorded in the list that received() returns, before any
 * answer is written, and is then routed by method and path suffix. A RuntimeException raised while
 * answering, such as unparseable JSON, becomes a 400 with an Anthropic-style error body. Streamed
 * answers are flushed event by event.
 */
package aiproviders;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the AI providers JOSF talks to: OpenAI and Azure OpenAI (chat completions as the
 * openai-java client calls them), Claude and Azure Claude (messages and models as the
 * anthropic-java client calls them) and Ollama (its OpenAI-style chat completions and /api/show).
 * Answers stream as the providers do (server-sent events). The answer is the last user message
 * read back word by word, so what the model was sent can be seen in what comes back; every request
 * received is kept for inspection.
 * Start by hand: java -cp "target/test-classes:target/classes:target/lib/*" aiproviders.AIProviderStub PORT
 */
public class AIProviderStub {
    /** Context length reported for every model (Ollama's /api/show, Anthropic's model info). */
    static final long CONTEXT_WINDOW = 8192;

    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    /** A request as it arrived: method, path with query, the key header it carried, and its body. */
    public record Received(String method, String path, String key, String body) {
        public JsonObject json() {
            return body.isEmpty() ? new JsonObject() : new JsonObject(body);
        }
    }

    public AIProviderStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Received> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = firstHeader(exchange, "x-api-key", "api-key", "Authorization");
        received.add(new Received(method, exchange.getRequestURI().toString(), key, body));
        try {
            if ("POST".equals(method) && path.endsWith("/chat/completions")) {
                chatCompletions(exchange, new JsonObject(body));
            } else if ("POST".equals(method) && path.endsWith("/messages")) {
                messages(exchange, new JsonObject(body));
            } else if ("GET".equals(method) && path.contains("/models/")) {
                // Any model id is answered as if it exists, with a fixed creation date, where the
                // real Anthropic models endpoint returns 404 for an unknown id.
                String id = path.substring(path.lastIndexOf('/') + 1);
                json(exchange, 200, new JsonObject().put("type", "model").put("id", id).put("display_name", id)
                        .put("created_at", "2025-01-01T00:00:00Z").put("max_input_tokens", CONTEXT_WINDOW));
            } else if ("POST".equals(method) && path.equals("/api/show")) {
                // This gives the same fixed context length whatever model is named, where Ollama
                // reports the named model's own value under a key prefixed by its architecture.
                json(exchange, 200, new JsonObject()
                        .put("model_info", new JsonObject().put("llama.context_length", CONTEXT_WINDOW)));
            } else {
                json(exchange, 404, error("not_found_error", "No route for " + method + " " + path));
            }
        } catch (RuntimeException e) {
            json(exchange, 400, error("invalid_request_error", String.valueOf(e.getMessage())));
        }
    }

    /** OpenAI chat completions (also Azure OpenAI and Ollama's /v1/chat/completions). */
    private void chatCompletions(HttpExchange exchange, JsonObject request) throws IOException {
        // No key is checked on this route, unlike OpenAI and Azure OpenAI, which reject a request
        // without one.
        JsonArray messages = request.getJsonArray("messages", new JsonArray());
        String model = request.getString("model");
        List<String> words = answerWords(messages);
        if (!request.getBoolean("stream", false)) {
            // The id is fixed, where the real service gives each completion its own.
            json(exchange, 200, new JsonObject().put("id", "chatcmpl-1").put("object", "chat.completion")
                    .put("created", System.currentTimeMillis() / 1000).put("model", model)
                    .put("choices", new JsonArray().add(new JsonObject().put("index", 0).put("finish_reason", "stop")
                            .put("message", new JsonObject().put("role", "assistant").put("content", String.join("", words))))));
            return;
        }
        OutputStream out = startEvents(exchange);
        long created = System.currentTimeMillis() / 1000;
        event(out, null, chunk(model, created, new JsonObject().put("role", "assistant").put("content", ""), null));
        for (String word : words) {
            event(out, null, chunk(model, created, new JsonObject().put("content", word), null));
        }
        event(out, null, chunk(model, created, new JsonObject(), "stop"));
        JsonObject streamOptions = request.getJsonObject("stream_options");
        if (streamOptions != null && streamOptions.getBoolean("include_usage", false)) {
            event(out, null, new JsonObject().put("id", "chatcmpl-1").put("object", "chat.completion.chunk")
                    .put("created", created).put("model", model).put("choices", new JsonArray())
                    .put("usage", new JsonObject().put("prompt_tokens", tokens(messages)).put("completion_tokens", words.size())
                            .put("total_tokens", tokens(messages) + words.size())));
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private JsonObject chunk(String model, long created, JsonObject delta, String finishReason) {
        return new JsonObject().put("id", "chatcmpl-1").put("object", "chat.completion.chunk").put("created", created)
                .put("model", model).put("choices", new JsonArray().add(new JsonObject().put("index", 0)
                        .put("delta", delta).put("finish_reason", finishReason)));
    }

    /** Anthropic messages (Claude and Azure Claude). */
    private void messages(HttpExchange exchange, JsonObject request) throws IOException {
        if (firstHeader(exchange, "x-api-key", "Authorization") == null) {
            json(exchange, 401, error("authentication_error", "x-api-key header is required"));
            return;
        }
        JsonArray messages = request.getJsonArray("messages", new JsonArray());
        String model = request.getString("model");
        List<String> words = answerWords(messages);
        // Token counts here are space-separated word counts, so "hi there" counts 2, rather than
        // the providers' tokenizer counts.
        long inputTokens = tokens(messages) + words(systemText(request.getValue("system"))).size();
        if (!request.getBoolean("stream", false)) {
            json(exchange, 200, message(model, inputTokens, words.size())
                    .put("content", new JsonArray().add(new JsonObject().put("type", "text").put("text", String.join("", words)))));
            return;
        }
        OutputStream out = startEvents(exchange);
        event(out, "message_start", new JsonObject().put("type", "message_start").put("message", message(model, inputTokens, 1)));
        event(out, "content_block_start", new JsonObject().put("type", "content_block_start").put("index", 0)
                .put("content_block", new JsonObject().put("type", "text").put("text", "")));
        for (String word : words) {
            event(out, "content_block_delta", new JsonObject().put("type", "content_block_delta").put("index", 0)
                    .put("delta", new JsonObject().put("type", "text_delta").put("text", word)));
        }
        event(out, "content_block_stop", new JsonObject().put("type", "content_block_stop").put("index", 0));
        event(out, "message_delta", new JsonObject().put("type", "message_delta")
                .put("delta", new JsonObject().put("stop_reason", "end_turn").putNull("stop_sequence"))
                .put("usage", new JsonObject().put("output_tokens", words.size())));
        event(out, "message_stop", new JsonObject().put("type", "message_stop"));
        out.close();
    }

    private JsonObject message(String model, long inputTokens, long outputTokens) {
        return new JsonObject().put("id", "msg_1").put("type", "message").put("role", "assistant").put("model", model)
                .put("content", new JsonArray()).putNull("stop_reason").putNull("stop_sequence")
                .put("usage", new JsonObject().put("input_tokens", inputTokens).put("output_tokens", outputTokens));
    }

    /** The last user message, split after each space so it streams in several chunks. */
    private static List<String> answerWords(JsonArray messages) {
        String last = "";
        for (int i = 0; i < messages.size(); i++) {
            JsonObject message = messages.getJsonObject(i);
            if ("user".equals(message.getString("role"))) {
                last = text(message.getValue("content"));
            }
        }
        return words(last);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                words.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < text.length()) {
            words.add(text.substring(start));
        }
        return words;
    }

    private static long tokens(JsonArray messages) {
        long count = 0;
        for (int i = 0; i < messages.size(); i++) {
            count += words(text(messages.getJsonObject(i).getValue("content"))).size();
        }
        return count;
    }

    /** Message content is a string or a list of content blocks ({"type":"text","text":...}). */
    private static String text(Object content) {
        if (content instanceof JsonArray blocks) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < blocks.size(); i++) {
                Object block = blocks.getValue(i);
                sb.append(block instanceof JsonObject o ? o.getString("text", "") : String.valueOf(block));
            }
            return sb.toString();
        }
        return content == null ? "" : content.toString();
    }

    private static String systemText(Object system) {
        return text(system);
    }

    private static String firstHeader(HttpExchange exchange, String... names) {
        for (String name : names) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    private static JsonObject error(String type, String message) {
        return new JsonObject().put("type", "error").put("error", new JsonObject().put("type", type).put("message", message));
    }

    private static OutputStream startEvents(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }

    private static void event(OutputStream out, String name, JsonObject data) throws IOException {
        String text = (name == null ? "" : "event: " + name + "\n") + "data: " + data.encode() + "\n\n";
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.encode().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String... args) throws IOException {
        AIProviderStub stub = new AIProviderStub(Integer.parseInt(args[0]));
        System.out.println("AI provider stand-in on http://localhost:" + stub.port());
    }
}
