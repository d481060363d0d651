/*
 * Ollama settings holding only a connection string; Lombok generates its accessors.
 */
package josf.storage.workspace;

import lombok.Data;

@Data
public class OllamaGPTSettings extends AbstractGPTSettings {
	private String connectionString;
}
