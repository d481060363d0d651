/*
 * Builds the system pre-prompt text for an AI chat by choosing a prompt template from the task in
 * the ChatContext and filling its {{...}} placeholders. buildPrePrompt reads a template from the
 * classpath, or for chat from a custom file in the user's home, then chains PromptTemplate calls
 * that swap each placeholder for generated content. That content can be JToon-encoded JSON lists
 * of test cases, page actions or API requests, a list of JOSF functions, the action collection, or
 * a block describing a live test context. Every step reads the project id, permission flags and
 * test-context id from the context given to the constructor.
 */
package josf.ai.gpt.prompt;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import dev.toonformat.jtoon.JToon;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.models.InputParameter;
import josf.ai.gpt.models.JOSFGPTComponent;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.pageObjects.PageActionVariable;
import josf.model.testStep.TestStep;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.StringUtils;

import nl.sellavik.receivePorts.JosfFunctionsRoutes;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.test.action.TestActionTranslator;
import nl.sellavik.test.data.functions.JosfFunction;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import webApp.Starter;

public class PrePromptBuilder {
    /**
     * Tokens are matched literally with String.replace, so every occurrence in a template is
     * replaced, and a token absent from the template makes the call a no-op.
     */
    private static final String PLACEHOLDER_TEST_CASES_JSON = "{{JOSF_TEST_CASES_JSON}}";
    private static final String PLACEHOLDER_PAGE_ACTIONS_JSON = "{{JOSF_PAGE_ACTIONS_JSON}}";
    private static final String PLACEHOLDER_API_REQUEST_JSON = "{{JOSF_API_REQUEST_JSON}}";
    private static final String PLACEHOLDER_TEST_CONTEXT = "{{TEST_CONTEXT}}";
    private static final String PLACEHOLDER_JSON_REPLY_SCHEMA = "{{JSON_REPLY_SCHEMA}}";
    private static final String PLACEHOLDER_JOSF_ACTIONS = "{{JOSF_ACTIONS}}";
    private static final String PLACEHOLDER_JOSF_FUNCTIONS = "{{JOSF_FUNCTIONS}}";
    private static final String PLACEHOLDER_JOSF_PAGE_ACTIONS = "{{JOSF_PAGE_ACTIONS}}";
    /**
     * This is the only input to each build; a PromptTemplate is created fresh per call, so one
     * builder can build repeatedly for the same context.
     */
    private ChatContext context;
    private Logger logger = Logger.getLogger(PrePromptBuilder.class.getName());

    public PrePromptBuilder(ChatContext context) {
        this.context = context;
    }

    /**
     * Loads a bundled resource from the classpath, not from the file system.
     */
    private String readFile(String path) throws IOException {
        // getResourceAsStream returns null instead of throwing when the resource is missing, so
        // this check turns that case into an IOException that callers handle.
        var is = getClass().getClassLoader().getResourceAsStream(path);
        if (is == null) {
            logger.error("Failed to read file: " + path + " - resource not found");
            throw new IOException("Resource not found: " + path);
        }
        // try-with-resources closes the stream on success and on a failed read; the bytes are
        // decoded as UTF-8 whatever the platform default is.
        try (var in = is) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Failed to read file: " + path + " - " + e.getMessage());
            throw new IOException("Failed to read file: " + path, e);
        }
    }

    /**
     * Tries path on the file system first, then backupPath on the classpath, and never throws;
     * when neither yields text it returns "", leaving the template with nothing to fill.
     */
    private String readEitherFile(String path, String backupPath) {
        String Content = "";
        try {
            Content = Files.readString(Paths.get(path));
        } catch (IOException e) {
            try {
                Content=  readFile(backupPath);
            }catch (IOException ex) {
                logger.error("Failed to read backup file: " + backupPath + " - " + ex.getMessage());
            }
        }
        // Only a primary file that cannot be read falls through to the backup; a primary that
        // exists but is empty is returned as "" here and logged as if both failed.
        if (!Content.isEmpty()) {
            return Content;
        } else {
            logger.error("Failed to read both files: " + path + " and backup file: " + backupPath);
            return "";
        }
    }

    /**
     * readFile has already logged the failure, so here it is swallowed and a missing template or
     * schema becomes "" instead of aborting the whole build.
     */
    private String readFileOrEmpty(String path) {
        try {
            return readFile(path);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Produces one instruction block followed by a newline; only CHAT can put the queries notice
     * before it, and a task without a matching case returns "".
     */
    public String buildPrePrompt() {
        var prompt = new StringBuilder();

        switch (context.getTask()) {

            case CHAT -> {
                // The path resolves to josf-projects/custom-prompt.txt under user.home, so a
                // readable, non-empty file there replaces the bundled test-case-generate template.
                var customPrompt = Paths.get(System.getProperty("user.home")).resolve("josf-projects/custom-prompt.txt").toAbsolutePath().toString();
                if (context.isCanUseQueries()) {
                    prompt.append("The user has provided queries. ").append("\n");
                }
                // Each applyIf calls its mapper only when its flag is set, so project data is
                // loaded only for permitted sources and disabled placeholders are removed. The
                // reply schema is inserted last, so any placeholder tokens inside the schema text
                // stay unsubstituted.
                var chatInstructions = new PromptTemplate(
                    readEitherFile(customPrompt, "chat-prompts/test-case-generate.txt"))
                    .applyIf(PLACEHOLDER_TEST_CASES_JSON, context.isCanUseTestcases(), () -> mapTestCases())
                    .applyIf(PLACEHOLDER_PAGE_ACTIONS_JSON, context.isCanUsePageActions(), () -> mapPageActions())
                    .applyIf(PLACEHOLDER_API_REQUEST_JSON, context.isCanUseAPIs(), () -> mapAPIRequests())
                    .applyTestContext(PLACEHOLDER_TEST_CONTEXT, context.getTestContextId(), this::buildTestContextBlock)
                    .apply(PLACEHOLDER_JSON_REPLY_SCHEMA, readFileOrEmpty("chat-prompts/reply-schema.txt"))
                    .build();
                prompt.append(chatInstructions).append("\n");
            }

            // The three DESCRIBE tasks fill only the actions placeholder; any other token in their
            // templates stays in the text as written.
            case DESCRIBE_TESTCASE -> prompt.append(new PromptTemplate(
                readFileOrEmpty("chat-prompts/test-case-describe.txt")
            ).apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                .build()).append("\n");

            case DESCRIBE_API_REQUEST -> prompt.append(new PromptTemplate(
                readFileOrEmpty("chat-prompts/api-request-describe.txt")
            ).apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                .build()).append("\n");

            case DESCRIBE_TEST_ERROR -> prompt.append(new PromptTemplate(
                readFileOrEmpty("chat-prompts/error-describe.txt")
            ).apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                .build()).append("\n");

            // Here the schema is inserted first, so later replacements also reach matching tokens
            // inside the schema text, unlike the CHAT order.
            case WEB_FORM_AUTOMATION -> {
                var instructions = new PromptTemplate(
                    readFileOrEmpty("chat-prompts/web-form-automation.txt"))
                    .apply(PLACEHOLDER_JSON_REPLY_SCHEMA, readFileOrEmpty("chat-prompts/reply-schema.txt"))
                    .apply(PLACEHOLDER_JOSF_FUNCTIONS, getJosfFunctions())
                    .applyIf(PLACEHOLDER_JOSF_PAGE_ACTIONS, context.isCanUsePageActions(), () -> mapPageActions())
                    .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                    .applyTestContext(PLACEHOLDER_TEST_CONTEXT, context.getTestContextId(), this::buildTestContextBlock)
                    .build();
                prompt.append(instructions).append("\n");
            }

            // Help documentation is appended as read, with no placeholder replacement at all.
            case HELP_DOCUMENTATION -> prompt.append(
                readFileOrEmpty("chat-prompts/help-documentation.txt")
            ).append("\n");

            // No reply schema is applied here, so a {{JSON_REPLY_SCHEMA}} token in this template
            // would remain.
            case API_AUTOMATION -> {
                var instructions = new PromptTemplate(readFileOrEmpty("chat-prompts/api-automation.txt"))
                    .apply(PLACEHOLDER_JOSF_FUNCTIONS, getJosfFunctions())
                    .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                    .applyIf(PLACEHOLDER_JOSF_PAGE_ACTIONS, context.isCanUsePageActions(), () -> mapPageActions())
                    .applyTestContext(PLACEHOLDER_TEST_CONTEXT, context.getTestContextId(), this::buildTestContextBlock)
                    .build();
                prompt.append(instructions).append("\n");
            }
        }

        return prompt.toString();
    }


    /**
     * Makes one component per project test case, typed "testcase", folding title and description
     * into one string; title "Login" with description "checks sign in" gives "test title: Login,
     * test description: checks sign in". A null field prints as "null".
     */
    private List<JOSFGPTComponent> mapTestCases() {
        var testcases = TraditionalTestCaseRoutes.readAll(context.getProjectId());
        return testcases.stream().map(testcase -> {
            var component = new JOSFGPTComponent();
            component.setId(testcase.getId());
            component.setType("testcase");
            component.setDescription(String.format("test title: %s, test description: %s", testcase.title, testcase.description));
            return component;
        }).toList();
    }

    private static class PromptTemplate {
        /**
         * Null properties are left out, so a component without input parameters serializes without
         * that field rather than with a null value.
         */
        private static final ObjectMapper MAPPER = JsonMapper.builder()
            .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL,
                JsonInclude.Include.NON_NULL))
            .build();
        private String content;


        PromptTemplate(String content) {
            this.content = content;
        }

        /**
         * Replaces every literal occurrence, mutates content and returns this, so calls chain and
         * their order decides what later calls can still see.
         */
        PromptTemplate apply(String placeholder, String value) {
            content = content.replace(placeholder, value);
            return this;
        }

        /**
         * Serializes the supplied value to JSON, passes it with Logger.getSecrets() to
         * StringUtils, then JToon.encodeJson converts the JSON text before insertion. A
         * JsonProcessingException blanks the placeholder; other exceptions from the supplier
         * propagate out of buildPrePrompt.
         */
        PromptTemplate applyIf(String placeholder, boolean condition, Supplier<Object> valueSupplier) {
            if (condition) {
                try {
                    String json = MAPPER.writeValueAsString(valueSupplier.get());
                    // The StringUtils call is typed Object, so the result is cast back to String
                    // for JToon.
                    String obfuscated = (String) StringUtils.obfuscateJsonStringSecret(json, Logger.getSecrets());
                    content = content.replace(placeholder, JToon.encodeJson(obfuscated));
                } catch (JsonProcessingException e) {
                    content = content.replace(placeholder, "");
                }
            } else {
                content = content.replace(placeholder, "");
            }
            return this;
        }

        PromptTemplate applyTestContext(String placeholder, String testContextId, java.util.function.Function<String, String> builder) {
            // The builder runs only for a non-null, non-blank id; null, "" or "  " removes the
            // placeholder instead.
            String value = (testContextId != null && !testContextId.isBlank())
                ? builder.apply(testContextId)
                : "";
            content = content.replace(placeholder, value);
            return this;
        }

        String build() {
            return content;
        }
    }

    private String getJosfActions() {
        // Encodes the full action collection each time it is called; no result is cached between
        // builds.
        return JToon.encode(TestActionTranslator.getActionCollection());
    }

    /**
     * Emits one "- name" line per annotated method, adding " - description" only when the
     * description is non-empty; a function named "today" with no description yields "- today\n".
     */
    private String getJosfFunctions() {
        List<Method> functions = JosfFunctionsRoutes.getJosfFunctions();
        StringBuilder sb = new StringBuilder();
        for (Method method : functions) {
            JosfFunction annotation = method.getAnnotation(JosfFunction.class);
            sb.append("- ").append(annotation.name());
            if (!annotation.description().isEmpty()) {
                sb.append(" - ").append(annotation.description());
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Flattens every page object's actions into one list, one "pageAction" component per action.
     * Step texts are concatenated with no separator. Each variable becomes an InputParameter of
     * name and id; a null variable list leaves parameters unset, which the mapper then omits.
     */
    private List<JOSFGPTComponent> mapPageActions() {
        var pageActions = PageObjectController.readAllModels(context.getProjectId());

        return pageActions.stream()
            .flatMap(pom -> pom.getActionList().stream().map(action -> {

                var stepsDescription = action.getSteps()
                    .stream()
                    .map(this::getDescription)
                    .collect(Collectors.joining());

                var component = new JOSFGPTComponent();
                component.setId(action.getId());
                component.setType("pageAction");

                component.setDescription(String.format(
                    "page title: %s, action title: %s, page description: %s, action description:%s, steps description: %s",
                    pom.getTitle(), action.getTitle(), pom.getDescription(), action.getDescription(),
                    stepsDescription));

                // walk through inputParameters and add them to the component
                List<PageActionVariable> variables = action.getVariableList();
                if (variables != null) {
                    component.setInputParameters(
                        variables.stream()
                            .map(param -> new InputParameter(param.getName(), param.getId()))
                            .toList());
                }
                return component;

            })).toList();
    }

    /**
     * Loads all resources and requests of the project once, then links each request to its
     * resource by apiResourceId with a linear scan, costing requests × resources comparisons.
     */
    private List<JOSFGPTComponent> mapAPIRequests() {
        var projectId = context.getProjectId();

        List<Resource> allResources = ResourceRoutes.readAllModelsV3(projectId);
        List<Request> allRequests = RequestRoutes.readAllModelsV3(projectId);

        return allRequests.stream()
            .map(request -> {
                // Find the matching resource
                String resourceId = request.apiResourceId;
                // If several resources share the id, the first one in list order wins.
                Optional<Resource> optionalResource = allResources.stream()
                    .filter(r -> resourceId.equals(r.id))
                    .findFirst();

                var requestComponent = new JOSFGPTComponent();

                // The component is filled only when a resource is found; otherwise its id stays
                // null, and the filter below drops it, so requests without a resource are left
                // out.
                optionalResource.ifPresent(resource -> {
                    requestComponent.setId(request.id);
                    requestComponent.setType("apiRequest");
                    requestComponent.setDescription(
                        String.format(
                            "API request title: %s, API request description: %s, API request path: %s, API request method: %s",
                            request.title, request.description, resource.path, resource.method));

                    // walk through inputParameters and add them to the component
                    List<PageActionVariable> variables = request.getVariableList();
                    if (variables != null) {
                        requestComponent.setInputParameters(
                            variables.stream()
                                .map(param -> new InputParameter(param.getName(), param.getId()))
                                .toList());
                    }

                });

                return requestComponent;
            })
            .filter(c -> null != c.getId())
            .toList();
    }

    /**
     * Step text in page action descriptions is exactly TestStep.toString, so changing that method
     * changes the prompt.
     */
    private String getDescription(TestStep step) {
        return step.toString();
    }

    /**
     * Looks up the live TestContext in Starter.contextMap by id. The fixed header and rules are
     * always written; a missing context then adds a "(not found)" line.
     */
    private String buildTestContextBlock(String testContextId) {
        StringBuilder sb = new StringBuilder();

        sb.append("The user has an active test context. ");
        sb.append("It represents a running test session.\n");

        sb.append("IMPORTANT:\n");
        sb.append("- API validations, actions, and data extractions operate ONLY on the LAST item in apiResponses.\n");
        sb.append("- Query validations and extractions operate ONLY on the LAST item in queryResponses.\n");
        sb.append("- Accessibility checks operate ONLY on the LAST item in accessibilityReports.\n\n");


        TestContext ctx = Starter.contextMap.get(testContextId);
        if (ctx == null) {
            sb.append("Test context id: ").append(testContextId).append(" (not found)");
            return sb.toString().trim();
        }

        try {
            var json = new JsonObject();
            // Each value put here is a JSON-encoded String, so encodePrettily shows the six fields
            // as escaped strings, not nested objects. variables, apiResponses and queryResponses
            // pass through the StringUtils secrets step; the other three are encoded as they are.
            json.put("variables", StringUtils.obfuscateJsonStringSecret(Json.encode(ctx.getBuffers()), Logger.getSecrets()));
            json.put("apiResponses", StringUtils.obfuscateJsonStringSecret(Json.encode(ctx.getApiResponses()), Logger.getSecrets()));
            json.put("queryResponses", StringUtils.obfuscateJsonStringSecret(Json.encode(ctx.getQueryResponses()), Logger.getSecrets()));
            json.put("webAUTList", Json.encode(ctx.getWebAUTList()));
            json.put("accessibilityReports", Json.encode(ctx.getAccessibilityReports()));
            json.put("downloadedFiles", Json.encode(ctx.getDownloadedFiles()));
            sb.append("Test context id: ").append(testContextId).append("\n");
            sb.append(json.encodePrettily());

        } catch (Exception e) {
            // Any failure while encoding keeps the header and rules and ends with this marker line
            // instead of the JSON.
            sb.append("Test context id: ").append(testContextId).append(" (could not serialize)");
        }

        return sb.toString().trim();
    }

}
