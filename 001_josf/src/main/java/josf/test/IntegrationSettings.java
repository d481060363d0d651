/*
 * Holds the list of external reporters, with Lombok-generated accessors and equality.
 */
package josf.test;

import java.util.List;

import josf.model.settings.ExternalReporter;

import lombok.Data;

@Data
public class IntegrationSettings {
    private List<ExternalReporter> externalReporters;
}
