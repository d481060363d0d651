/*
 * Maps stored AI settings JSON to one concrete settings class, chosen by the value of its existing
 * "platform" property, which stays readable through getPlatform.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "platform",
		visible = true
)
@JsonSubTypes({
		// Each name must equal the stored platform value exactly; for example "local_ollama" is
		// read as OllamaGPTSettings.
		@JsonSubTypes.Type(value = AzureOpenAIGPTSettings.class, name = "azure_openai"),
		@JsonSubTypes.Type(value = AzureClaudeGPTSettings.class, name = "azure_claude"),
		@JsonSubTypes.Type(value = ClaudeGPTSettings.class, name = "claude"),
		@JsonSubTypes.Type(value = OpenAIGPTSettings.class, name = "openai"),
		@JsonSubTypes.Type(value = OllamaGPTSettings.class, name = "local_ollama")
})
public interface AISettingsInterface {
	boolean isEnabled();
	String getPlatform();
	String getModelName();
}
