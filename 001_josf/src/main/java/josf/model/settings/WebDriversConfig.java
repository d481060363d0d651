/*
 * Top-level holder of driver configs plus providers, each carrying further drivers.
 */
package josf.model.settings;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WebDriversConfig {

    List<WebDriverConfig> drivers;
    List<PlatformProvider> platformProviders;
}
