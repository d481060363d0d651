/*
 * Lombok-accessor bean grouping a provider's string settings with its own list of WebDriverConfig
 * entries.
 */
package josf.model.settings;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PlatformProvider {

    String id;
    String name;
    String userName;
    String accessToken;
    String dataCenter;

    List<WebDriverConfig> drivers;
}
