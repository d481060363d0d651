/*
 * Keeps the chat history and pending attachments shared by the model-specific chat classes. Before
 * a question is asked, start adds a system pre-prompt once and restoreHistory may replay earlier
 * messages. prepareAttachments turns requested attachments into text with secrets masked, and
 * addAttachments, called by the subclass during ask, moves them into the history as user messages.
 * Browser pages are stripped to form-relevant HTML and hashed, so a page already sent in the
 * current batch is sent as a short reference rather than again.
 */
package josf.ai.gpt;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import josf.ai.gpt.models.ChatAttachment;
import josf.ai.gpt.models.ChatAttachmentType;
import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.HistoryEntry;
import josf.ai.gpt.prompt.PrePromptBuilder;
import josf.model.apiModelling.Host;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.test.ApplicationUnderTestException;
import josf.util.Logger;
import josf.util.StringUtils;

import nl.sellavik.receivePorts.api.ApiHostController;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.test.TestContextController;

import webApp.Starter;

public abstract class GPT implements GPTInterface {
    protected List<ChatAttachment> attachments = new ArrayList<>();
    protected List<ChatMessage> chatHistory = new ArrayList<>();
    /**
     * Hashes of stripped pages sent since the last redaction; cleared whenever a batch brings a
     * page not in the set.
     */
    private final Set<String> sentHtmlHashes = new HashSet<>();
    private final Logger LOG = Logger.getLogger(getClass().getName());
    private String projectId;

    protected GPT() {

    }

    @Override
    public void start(ChatContext context) {
        // The project id is always updated here, and buildApiHostJson needs it, so start must run
        // before API_HOST attachments are prepared.
        this.projectId = context.getProjectId();
        // If restoreHistory ran before start, the history is not empty and no pre-prompt is added;
        // if it runs after start, the restored entries follow the pre-prompt.
        if (this.chatHistory.isEmpty()) {
            PrePromptBuilder builder = new PrePromptBuilder(context);
            String preprompt = builder.buildPrePrompt();
            ChatMessage systemMessage = new ChatMessage();
            systemMessage.setOwner("system");
            systemMessage.setText(preprompt);
            this.chatHistory.add(systemMessage);
        }
    }

    @Override
    public void restoreHistory(List<HistoryEntry> history) {
        history.forEach(entry -> {
            ChatMessage message = new ChatMessage();
            // Roles are copied as they stand, so only entries whose role matches an owner the
            // subclass recognizes are sent on.
            message.setOwner(entry.getRole());
            message.setText(entry.getContent());
            this.chatHistory.add(message);
        });
    }

    @Override
    public void prepareAttachments(final List<ChatAttachment> attachments) {
        if (attachments == null) {
            // A null list keeps any attachments prepared earlier and not yet sent.
            return;
        }

        List<ChatAttachment> processedAttachments = new ArrayList<>();

        attachments.forEach(attachment -> {
            if (ChatAttachmentType.BROWSER_HTML.equals(attachment.getType())) {
                // The incoming attachment's content is not used; one HTML snapshot is taken per
                // open test context, so none are added when no context is open and several when
                // several are.
                Starter.contextMap.forEach((id, ctx) -> {
                    final TestContextController controller = new TestContextController(ctx);
                    final ChatAttachment htmlAttachment = new ChatAttachment(ChatAttachmentType.BROWSER_HTML);
                    try {
                        String pageHtml = (String) controller.getWebAUT().getJavascriptExecutor()
                                .executeScript("return document.documentElement.outerHTML;");
                        htmlAttachment.setAttachment(StringUtils.obfuscateSecret(pageHtml.strip(), Logger.getSecrets()));
                        processedAttachments.add(htmlAttachment);
                    } catch (IOException | ApplicationUnderTestException | RuntimeException e) {
                        LOG.error("Error processing attachment", e);
                    }
                });
            } else if (ChatAttachmentType.API_HOST.equals(attachment.getType())) {
                // For API_HOST the attachment content is a host id, which is replaced by the
                // host's JSON.
                String hostId = attachment.getAttachment().toString();
                try {
                    ChatAttachment apiAttachment = new ChatAttachment(ChatAttachmentType.API_HOST);
                    String apiJson = buildApiHostJson(hostId);
                    apiAttachment.setAttachment(StringUtils.obfuscateSecret(apiJson, Logger.getSecrets()));
                    processedAttachments.add(apiAttachment);
                } catch (RuntimeException e) {
                    LOG.error("Error processing API_HOST attachment for host: " + hostId, e);
                }
            } else {
                // Attachments of any other type are masked and reused as they are.
                attachment.setAttachment(StringUtils.obfuscateSecret(attachment.getAttachment(), Logger.getSecrets()));
                processedAttachments.add(attachment);
            }
        });
        // Replaces rather than extends the pending list; attachments whose processing failed are
        // logged and dropped.
        this.attachments = processedAttachments;
    }

    public void addAttachments() {
        if (!this.attachments.isEmpty()) {
            // Old HTML is redacted once per batch, before any page of this batch is added, so that
            // pages of the same batch do not redact each other.
            boolean hasNewHtml = this.attachments.stream()
                    .anyMatch(a -> ChatAttachmentType.BROWSER_HTML.equals(a.getType())
                            && !sentHtmlHashes.contains(hashContent(HtmlStripper.strip(a.getAttachment().toString()))));
            if (hasNewHtml) {
                // Remove old HTML attachment messages from history to save tokens
                removeHtmlMessagesFromHistory();
                sentHtmlHashes.clear();
            }
            this.attachments.forEach(attachment -> {
                ChatMessage attachmentMessage = new ChatMessage();
                attachmentMessage.setOwner("user");

                if (ChatAttachmentType.BROWSER_HTML.equals(attachment.getType())) {
                    String html = attachment.getAttachment().toString();
                    String stripped = HtmlStripper.strip(html);
                    String hash = hashContent(stripped);

                    // Within one batch, a second page with identical stripped HTML hits this
                    // branch, because the first one has already added its hash.
                    if (sentHtmlHashes.contains(hash)) {
                        // Same HTML already sent — reference it by hash
                        attachmentMessage.setText("[HTML page reference: " + hash + "] (previously sent, refer to the HTML with this hash)");
                    } else {
                        sentHtmlHashes.add(hash);
                        attachmentMessage.setText("[HTML page hash: " + hash + "]\n" + stripped);
                    }
                } else {
                    attachmentMessage.setText(attachment.getAttachment().toString());
                }

                this.chatHistory.add(attachmentMessage);
            });
            // Empties the pending list so the same attachments are not added again on the next
            // ask.
            this.attachments = Collections.emptyList();
        }
    }

    /**
     * Redacts page messages in place, keeping their positions in history, and matches both the
     * full-page and the reference form by prefix.
     */
    private void removeHtmlMessagesFromHistory() {
        this.chatHistory.stream()
                .filter(msg -> msg.getOwner().equals("user")
                        && msg.getText() != null
                        && (msg.getText().startsWith("[HTML page hash:") || msg.getText().startsWith("[HTML page reference:")))
                .forEach(msg -> msg.setText("[HTML redacted for token optimization]"));
    }

    private String hashContent(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 hex characters, that is 64 of the 256 bits; if SHA-256 is
            // unavailable the shorter String hash is used instead.
            return HexFormat.of().formatHex(hash).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(content.hashCode());
        }
    }

    /**
     * Returns the host's JSON with an added "resources" array, and each resource gets its own
     * "requests" array from the same project.
     */
    private String buildApiHostJson(String hostId) {
        Host host = ApiHostController.read(projectId, hostId);
        List<Resource> resources = ResourceRoutes.getResourcesFromHost(projectId, hostId);

        JsonObject hostJson = new JsonObject(Json.encode(host));
        JsonArray resourcesJson = new JsonArray();

        for (Resource resource : resources) {
            List<Request> requests = RequestRoutes.getRequestsFromResource(projectId, resource.id);
            JsonObject resourceJson = new JsonObject(Json.encode(resource));
            resourceJson.put("requests", new JsonArray(Json.encode(requests)));
            resourcesJson.add(resourceJson);
        }

        hostJson.put("resources", resourcesJson);
        return hostJson.encode();
    }

}
