/*
 * Drives the AI chat websocket end to end against a local provider stub. Each test stores provider
 * settings through PUT /api/workspace/ai and opens a Chat socket on the project's endpoint. Where
 * a prompt is sent, an update-context message goes first, and the streamed CHUNK messages are
 * collected up to DONE. The stub records every HTTP request the server makes, and lastRequest
 * searches those records newest first, so assertions can inspect the system prompt and history the
 * server really sent. The stub and project are created once for all tests, so settings written by
 * one test stay in place until the next test overwrites them.
 */
package ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiproviders.AIProviderStub;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.TestServer;

class AIAssistantTest {
    private static AIProviderStub stub;
    private static Project project;

    @BeforeAll
    static void start() throws Exception {
        // The stub is given port 0, and every provider URL is built from stub.port(), never from a
        // fixed number.
        stub = new AIProviderStub(0);
        // The project's id appears both in the socket path and in each update-context message.
        project = Project.create("assistant");
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    /** A chat socket: what the server writes arrives in a queue. */
    static final class Chat implements WebSocket.Listener {
        /**
         * Each complete server message, parsed as JSON, in arrival order; next() polls this queue.
         */
        final BlockingQueue<JsonObject> in = new LinkedBlockingQueue<>();
        /**
         * Collects text fragments until a frame marked last arrives, because one message may be
         * delivered in several parts; only the joined text is parsed.
         */
        private final StringBuilder part = new StringBuilder();
        final WebSocket socket;

        Chat() throws Exception {
            // The listener passed to the builder is this object, and the handshake is awaited for
            // up to 20 seconds, so a missing endpoint fails the constructor with a timeout.
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:" + TestServer.start() + "/api/ai/gpt/" + project.id), this)
                    .get(20, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                in.add(new JsonObject(part.toString()));
                part.setLength(0);
            }
            // Each fragment must request the next message, or the socket stops delivering after
            // the first one.
            webSocket.request(1);
            // Returning null is fine here because the fragment has already been copied into part.
            return null;
        }

        void send(String kind, JsonObject data) throws Exception {
            // The data object is encoded and nested as a string value, so the server gets JSON
            // inside JSON; waiting for the send also matters because a Java WebSocket refuses a
            // new send while the previous one is pending.
            socket.sendText(new JsonObject().put("message", kind).put("data", data.encode()).encode(), true).get(10, TimeUnit.SECONDS);
        }

        JsonObject next() throws InterruptedException {
            // A null from poll means 30 seconds passed without a message; the assertion turns that
            // into a readable failure instead of a later NullPointerException.
            JsonObject chunk = in.poll(30, TimeUnit.SECONDS);
            assertTrue(chunk != null, "no answer on the chat socket");
            return chunk;
        }

        /** The chunks of one answer up to DONE (or the first ERROR): the text and the chunk count. */
        List<String> answer() throws InterruptedException {
            List<String> chunks = new ArrayList<>();
            while (true) {
                JsonObject chunk = next();
                String type = chunk.getString("type");
                if ("DONE".equals(type)) {
                    return chunks;
                }
                assertTrue(!"ERROR".equals(type), "error from the assistant: " + chunk);
                // Only CHUNK messages with non-empty content are kept: for CHUNK "now ", CHUNK "",
                // DONE the result is ["now "]; any other type is skipped until DONE arrives.
                if ("CHUNK".equals(type) && !chunk.getString("content").isEmpty()) {
                    chunks.add(chunk.getString("content"));
                }
            }
        }
    }

    /**
     * Passing null sends the JSON text null, which must also be answered with 204;
     * missingSettingsComeBackAsErrors relies on that leaving no platform configured.
     */
    private void useProvider(JsonObject settings) throws Exception {
        assertEquals(204, project.send("PUT", "/api/workspace/ai", settings == null ? "null" : settings.encode()).statusCode());
    }

    private JsonObject lastRequest(String pathPart) {
        // Works on a copy of the stub's records, so the scan sees a fixed snapshot.
        List<AIProviderStub.Received> all = new ArrayList<>(stub.received());
        // Walks backwards so the newest matching request wins; requests made for earlier platforms
        // to the same path are ignored.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path().contains(pathPart)) {
                return all.get(i).json();
            }
        }
        throw new AssertionError("nothing sent to " + pathPart + ": " + all);
    }

    @Test
    void chatsWithEveryProviderKind() throws Exception {
        String url = "http://localhost:" + stub.port();
        // One settings object per platform: the azure_claude entry points its connection string at
        // the full messages path, while the other two give only the base URL and their requests
        // are looked for under /chat/completions.
        JsonObject[] kinds = {
                new JsonObject().put("platform", "azure_openai").put("enabled", true).put("modelName", "gpt-test")
                        .put("connectionString", url).put("apiKey", "k1"),
                new JsonObject().put("platform", "azure_claude").put("enabled", true).put("modelName", "claude-test")
                        .put("connectionString", url + "/v1/messages").put("apiKey", "k2"),
                new JsonObject().put("platform", "local_ollama").put("enabled", true).put("modelName", "llama-test")
                        .put("connectionString", url),
        };
        for (JsonObject kind : kinds) {
            useProvider(kind);
            String platform = kind.getString("platform");
            String path = platform.equals("azure_claude") ? "/v1/messages" : "/chat/completions";
            // A new socket for each platform, so the role check below counts only this
            // conversation's messages.
            Chat chat = new Chat();
            // update-context goes before any prompt, naming the project and the CHAT task.
            chat.send("update-context", new JsonObject().put("projectId", project.id).put("task", "CHAT"));
            chat.send("user-prompt", new JsonObject().put("text", "write a login test")
                    .put("attachments", new JsonArray().add(new JsonObject().put("type", "LOCATION_STRATEGIES").put("attachment", "id=user"))));
            List<String> first = chat.answer();
            // The stand-in reads back the last user message word by word: here the attachment,
            // which follows the question.
            assertEquals(List.of("id=user"), first, platform);

            JsonObject sent = lastRequest(path);
            // The system prompt is read where each request format puts it: a top-level system
            // field for azure_claude, the first message's content otherwise; getValue with
            // toString accepts a plain string or a structured value.
            String system = platform.equals("azure_claude") ? sent.getValue("system").toString()
                    : sent.getJsonArray("messages").getJsonObject(0).getString("content");
            // No {{ may remain, so every placeholder in the prompt must have been filled in.
            assertTrue(system.contains("You are the JOSF assistant") && !system.contains("{{"), platform + ": " + system);

            Thread.sleep(500); // DONE goes out before the provider stores its answer in the chat history
            chat.send("user-prompt", new JsonObject().put("text", "now add a logout step"));
            // The stub splits the last user message after each space: "now add a logout step"
            // comes back as five chunks, the last without a trailing space.
            assertEquals(List.of("now ", "add ", "a ", "logout ", "step"), chat.answer(), platform);
            // The second request carries the whole conversation: system (Claude: apart), question,
            // attachment, first answer, new question; the attachment is not sent again.
            JsonArray messages = lastRequest(path).getJsonArray("messages");
            List<String> roles = new ArrayList<>();
            messages.forEach(m -> roles.add(((JsonObject) m).getString("role")));
            List<String> expected = new ArrayList<>(List.of("user", "user", "assistant", "user"));
            // For the other two platforms the system message leads, giving system, user, user,
            // assistant, user.
            if (!platform.equals("azure_claude")) {
                expected.add(0, "system");
            }
            assertEquals(expected, roles, platform);
            assertTrue(messages.encode().contains("write a login test") && messages.encode().contains("id=user"), platform);
            // abort drops the connection at once, without a closing handshake, before the next
            // platform is tried.
            chat.socket.abort();
        }
        // The Ollama settings must have made the server call /api/show, and the Claude settings a
        // call under /v1/models/claude-test whose key ends in k2.
        assertTrue(stub.received().stream().anyMatch(r -> r.path().equals("/api/show")), "Ollama's context length not asked");
        assertTrue(stub.received().stream().anyMatch(r -> r.path().startsWith("/v1/models/claude-test") && r.key().endsWith("k2")));
    }

    @Test
    void customPromptWithTheProjectsTestCases() throws Exception {
        useProvider(new JsonObject().put("platform", "local_ollama").put("enabled", true).put("modelName", "llama-test")
                .put("connectionString", "http://localhost:" + stub.port()));
        // The file sits in josf-projects under the server home and is deleted in finally, so it
        // cannot leak into the other tests, whose prompt checks expect the built-in text.
        Path custom = Files.createDirectories(TestServer.home().resolve("josf-projects")).resolve("custom-prompt.txt");
        // {{JOSF_TEST_CASES_JSON}} is the placeholder the server fills with the project's test
        // cases.
        Files.writeString(custom, "Custom prompt. Test cases: {{JOSF_TEST_CASES_JSON}}");
        try {
            Chat chat = new Chat();
            // canUseTestcases set to true is what lets the test cases into the prompt.
            chat.send("update-context", new JsonObject().put("projectId", project.id).put("task", "CHAT").put("canUseTestcases", true));
            chat.send("user-prompt", new JsonObject().put("text", "hello"));
            // The answer itself is not checked; waiting for DONE makes sure the provider request
            // has been recorded.
            chat.answer();
            String system = lastRequest("/chat/completions").getJsonArray("messages").getJsonObject(0).getString("content");
            // the test cases are a TOON list, not one quoted JSON text
            assertTrue(system.startsWith("Custom prompt. Test cases: [0]:"), system);
            chat.socket.abort();
        } finally {
            Files.delete(custom);
        }
    }

    @Test
    void missingSettingsComeBackAsErrors() throws Exception {
        // With no platform configured, the server sends the ERROR as soon as the socket opens, so
        // next() is called without update-context or a prompt.
        useProvider(null);
        Chat chat = new Chat();
        JsonObject error = chat.next();
        assertEquals("ERROR", error.getString("type"));
        assertEquals("No LLM platform configured.", error.getString("content"));
    }
}
