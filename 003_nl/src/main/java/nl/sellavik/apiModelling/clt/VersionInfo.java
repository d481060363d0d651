/*
 * Pairs a module version with an API version; Lombok generates the accessors.
 */
package nl.sellavik.apiModelling.clt;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Data
public class VersionInfo {

        String moduleVersion;
        String apiVersion;
    }
