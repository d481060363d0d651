/*
 * Telemetry settings: only the enabled flag is serialized, while the connection string and server
 * id are kept out of JSON; the one-argument constructor stores the given connection string
 * unchanged.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Telemetry model
 */
@NoArgsConstructor
public class TelemetryModel {

    @Getter
    @Setter
    private boolean enabled;

    @JsonIgnore
    @Getter
    @Setter
    public String connectionString;

    @JsonIgnore
    @Getter
    @Setter
    public String serverId;

    public TelemetryModel(String base64ConnectionString) {
        this.connectionString = base64ConnectionString;
    }
}
