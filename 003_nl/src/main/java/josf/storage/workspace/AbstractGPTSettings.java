package josf.storage.workspace;

import lombok.Data;

/**
 * Settings shared by every AI platform: whether the assistant is on, the platform key that picks
 * the subtype, and the model (or deployment) to talk to.
 */
@Data
public abstract class AbstractGPTSettings implements AISettingsInterface {
	private boolean enabled;
	private String platform;
	private String modelName;
}
