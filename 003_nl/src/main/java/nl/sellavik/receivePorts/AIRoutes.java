/*
 * Serves two AI features. formFiller scans an existing test context into test steps and returns
 * them, with the page title, as JSON. initGPT upgrades a request to a WebSocket and builds one
 * chat backend from the project's AI settings. It passes each incoming socket message to that
 * backend and streams the answers back as ResponseChunk text. A missing or unknown AI platform is
 * sent to the client as an ERROR chunk, and then the socket is closed.
 */
package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import josf.ai.FormFiller.FormFiller;
import josf.ai.FormFiller.FormFillerConfiguration;
import josf.ai.FormFiller.FormFillerResult;
import josf.ai.gpt.ClaudeGPT;
import josf.ai.gpt.GPTInterface;
import josf.ai.gpt.OllamaGPT;
import josf.ai.gpt.OpenAIGPT;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.HistoryEntry;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.model.testStep.TestStep;
import josf.storage.workspace.AISettingsInterface;
import josf.storage.workspace.AzureClaudeGPTSettings;
import josf.storage.workspace.AzureOpenAIGPTSettings;
import josf.storage.workspace.ClaudeGPTSettings;
import josf.storage.workspace.OllamaGPTSettings;
import josf.storage.workspace.OpenAIGPTSettings;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import webApp.Starter;

public class AIRoutes {

    public static final Logger LOG = Logger.getLogger(AIRoutes.class);

    public static void formFiller(RoutingContext routingContext) {
        final FormFillerConfiguration config = routingContext.body().asPojo(FormFillerConfiguration.class);
        String contextId = config.getContextId();
        // The test context is found in Starter.contextMap under the id from the request body, so
        // it must have been registered there earlier.
        TestContext context = Starter.contextMap.get(contextId);
        var statusCode = 201;
        List<TestStep> steps =
                FormFiller.init(context)
                        .scan(config)
                        .build();
        var result = new FormFillerResult();
        result.setSteps(steps);
        result.setTitle(getTitle(context));
        routingContext.response()
                .setStatusCode(statusCode)
                .end(Json.encodePrettily(result));
    }

    public static void initGPT(final RoutingContext routingContext) {
        var projectId = routingContext.request().getParam("projectId");
        // The project id is read from the request before the upgrade and is used inside the
        // handler. If the upgrade fails, nothing is sent or logged.
        routingContext.request().toWebSocket(ar -> {
            if (ar.succeeded()) {
                LOG.info("GPT WebSocket opened");
                ServerWebSocket socket = ar.result();
                socket.closeHandler(closed -> LOG.info("GPT WebSocket closed"));
                GPTInterface settings;
                try {
                    // A settings error is sent as an ERROR chunk and the socket is closed, so no
                    // message handler is ever registered.
                    settings = getSettings(projectId);
                } catch (IllegalArgumentException e) {
                    socket.writeTextMessage((new ResponseChunk(ResponseChunkType.ERROR, e.getMessage())).toString());
                    socket.close();
                    return;
                }

                // One backend instance is created per socket and reused for every message on it.
                // The context and history passed in by earlier messages are therefore held by the
                // same object that answers later prompts.
                AtomicReference<GPTInterface> gptInstance = new AtomicReference<>(settings);
                socket.textMessageHandler(incomming -> {
                    final GPTInterface gpt = gptInstance.get();
                    // Each message is a JSON object holding a kind and a payload string. The
                    // payload is decoded a second time according to the kind, and kinds other than
                    // the three below are ignored.
                    var message = Json.decodeValue(incomming, WebSocketMessage.class);
                    if ("update-context".equals(message.message)) {
                        var context = Json.decodeValue(message.data, ChatContext.class);
                        gpt.start(context);
                    } else if ("restore-history".equals(message.message)) {
                        // If a payload fails to parse, it is printed and dropped, and nothing is
                        // sent back to the client.
                        try {
                            var history = ObjectMapper.getMapper().readValue(message.data, new TypeReference<List<HistoryEntry>>(){});
                            gpt.restoreHistory(history);
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                    } else if ("user-prompt".equals(message.message)) {
                        try {
                            var chatMessage = ObjectMapper.getMapper().readValue(message.data, ChatMessage.class);
                            gpt.prepareAttachments(chatMessage.getAttachments());
                            // The answer streams through three callbacks. Each chunk goes straight
                            // to the socket, an error is sent as an ERROR chunk with its message,
                            // and completion is signalled by a DONE chunk with empty text.
                            gpt.ask(
                                    chatMessage,
                                    socket::writeTextMessage,
                                    err -> socket.writeTextMessage((new ResponseChunk(ResponseChunkType.ERROR, err.getMessage())).toString()),
                                    () -> socket.writeTextMessage((new ResponseChunk(ResponseChunkType.DONE, "")).toString())
                            );
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps the project's platform name to a backend and casts the settings to the subtype that
     * name implies; for example, "azure_openai" gives an OpenAIGPT built from
     * AzureOpenAIGPTSettings. Missing settings or an unlisted name throw IllegalArgumentException,
     * which initGPT reports to the client.
     */
    private static GPTInterface getSettings(String projectId) {
        AISettingsInterface settings = Starter.getWorkspace().getProject(projectId).getAiSettings();
        if (settings == null) {
            throw new IllegalArgumentException("No LLM platform configured.");
        }
        switch (settings.getPlatform()) {
            case "azure_claude" : return new ClaudeGPT((AzureClaudeGPTSettings) settings);
            case "claude" : return new ClaudeGPT((ClaudeGPTSettings) settings);
            case "azure_openai" : return new OpenAIGPT((AzureOpenAIGPTSettings) settings);
            case "openai" : return new OpenAIGPT((OpenAIGPTSettings) settings);
            case "local_ollama" : return new OllamaGPT((OllamaGPTSettings) settings);
        }
        throw new IllegalArgumentException("Unknown LLM platform configured: " + settings.getPlatform());
    }

    /**
     * Falls back to "Generated form" when getting the web driver or its title throws any
     * exception.
     */
    private static String getTitle(final TestContext context) {
        String title = "Generated form";
        try {
            title = context.getWebAUT().getWebDriver().getTitle();
        } catch (Exception ignored) {
        }
        return title;
    }

    /**
     * A message on the chat socket: its kind ("update-context", "restore-history" or
     * "user-prompt") and its JSON payload as text.
     */
    public static class WebSocketMessage {
        public String message;
        public String data;
    }

}
