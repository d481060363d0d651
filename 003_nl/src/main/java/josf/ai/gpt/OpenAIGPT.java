/*
 * Streams chat completions through the OpenAI Java SDK, against either an Azure endpoint or the
 * default OpenAI service depending on the constructor. ask appends the user turn to the inherited
 * history, converts the history into SDK messages by owner, and subscribes to the streaming
 * response, forwarding each content delta to onChunk. On successful completion it calls onDone and
 * stores the joined content as an assistant turn, so later calls resend it. On error it stores
 * nothing beyond the user turn.
 */
package josf.ai.gpt;

import com.openai.azure.credential.AzureApiKeyCredential;
import com.openai.client.OpenAIClientAsync;
import com.openai.client.okhttp.OpenAIOkHttpClientAsync;
import com.openai.core.http.AsyncStreamResponse;
import com.openai.models.chat.completions.ChatCompletionChunk;
import com.openai.models.chat.completions.ChatCompletionCreateParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.storage.workspace.AzureOpenAIGPTSettings;
import josf.storage.workspace.OpenAIGPTSettings;

public class OpenAIGPT extends GPT {
    private OpenAIClientAsync client;
    private String apiKey;
    private String deploymentName;

    /**
     * In the Azure variant, the connection string is the base URL and the key is sent as an Azure
     * API key credential.
     */
    public OpenAIGPT(AzureOpenAIGPTSettings settings) {
        apiKey = settings.getApiKey();
        String endpoint = settings.getConnectionString();
        deploymentName = settings.getModelName();

        client = OpenAIOkHttpClientAsync.builder()
            .baseUrl(endpoint)
            .credential(AzureApiKeyCredential.create(apiKey))
            .build();
    }

    /**
     * In the plain variant, only the API key is set, so the SDK's default base URL is used.
     */
    public OpenAIGPT(OpenAIGPTSettings settings) {
        apiKey = settings.getApiKey();
        deploymentName = settings.getModelName();

        client = OpenAIOkHttpClientAsync.builder()
            .apiKey(apiKey)
            .build();
    }

    @Override
    public void ask(ChatMessage message, Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone) {
        ChatCompletionCreateParams.Builder chatBuilder = ChatCompletionCreateParams.builder()
                .model(deploymentName);
        ChatMessage userMessage = new ChatMessage();

        userMessage.setOwner("user");
        userMessage.setText(message.getText());
        chatHistory.add(userMessage);
        addAttachments();

        // Owners other than system, user and assistent are skipped. Answers are stored under
        // assistent, so they match the third branch on the next call.
        chatHistory.forEach(chat -> {
            if (chat.getOwner().equals("system")) {
                chatBuilder.addSystemMessage(chat.getText());
            } else if (chat.getOwner().equals("user")) {
                chatBuilder.addUserMessage(chat.getText());
            } else if (chat.getOwner().equals("assistent")) {
                chatBuilder.addAssistantMessage(chat.getText());
            }
        });

        List<String> fullResponse = new ArrayList<>();
        
        client.chat().completions().createStreaming(chatBuilder.build())
            .subscribe(new AsyncStreamResponse.Handler<ChatCompletionChunk>() {
                @Override
                public void onNext(ChatCompletionChunk chunk) {
                    // A chunk may hold several choices or none; each present content piece is
                    // forwarded and collected in arrival order.
                    for (ChatCompletionChunk.Choice choice : chunk.choices()) {
                        choice.delta().content().ifPresent(value -> {
                            onChunk.accept(new ResponseChunk(ResponseChunkType.CHUNK, value).toString());
                            fullResponse.add(value);
                        });
                    }
                }

                @Override
                public void onComplete(Optional<Throwable> error) {
                    // On error, the partial answer in fullResponse is discarded and onDone is not
                    // called.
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
