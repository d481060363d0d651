/*
 * Lombok @Data bean of three boxed settings, tagged TESTMONITOR as its Jackson subtype name.
 */
package josf.model.settings;

import com.fasterxml.jackson.annotation.JsonTypeName;

import josf.model.base.ExternalReporterType;

import lombok.Data;

@JsonTypeName("TESTMONITOR")
@Data
public class TestmonitorSettings implements ExternalReporter {

    private Boolean enabled;
    private Boolean shouldPublishLocal;
    private String testmonitorDomain;

    /**
     * Constant rather than a field, so it always matches the JSON type name.
     */
    @Override
    public ExternalReporterType getType() {
        return ExternalReporterType.TESTMONITOR;
    }
}
