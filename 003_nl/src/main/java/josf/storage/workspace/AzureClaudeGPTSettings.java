/*
 * Azure-hosted Claude settings holding a connection string and API key; Lombok generates
 * accessors.
 */
package josf.storage.workspace;

import lombok.Data;

@Data
public class AzureClaudeGPTSettings extends AbstractGPTSettings {
	private String connectionString;
	private String apiKey;
}
