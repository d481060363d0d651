/*
 * Lombok-accessor bean for one driver entry; Jackson skips unknown JSON properties instead of
 * failing when reading it.
 */
package josf.model.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdKeySerializers;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebDriverConfig {

    String displayName;
    String browserName;
    String hubUri;
    List<String> arguments;

    /**
     * Map keys are written with Jackson's string key serializer, while values stay untyped
     * Objects.
     */
    @JsonSerialize(keyUsing = StdKeySerializers.StringKeySerializer.class)
    Map<String, Object> capabilities;
}
