/*
 * Claude settings holding only an API key; Lombok generates its accessors.
 */
package josf.storage.workspace;

import lombok.Data;

@Data
public class ClaudeGPTSettings extends AbstractGPTSettings {
	private String apiKey;
}
