package josf.model.settings;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import josf.model.base.ExternalReporterType;

/**
 * Settings of a reporter that run results can be synced with. The "type" property holds the
 * ExternalReporterType name and selects the settings class when read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    // A new reporter needs its own entry here, named as its ExternalReporterType constant.
    @JsonSubTypes.Type(value = TestmonitorSettings.class, name = "TESTMONITOR")
})
public interface ExternalReporter {

    // With EXISTING_PROPERTY this getter writes "type", and the same value selects the subtype.
    ExternalReporterType getType();
}
