/*
 * Bundles per-test preferences: base URL, active environment, web and API settings, security and
 * integration settings, error handling, summary generation, project type and licence.
 */
package josf.test;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds basic test details
 */
public class TestPreferences {

    public String baseUrl;
    public boolean generateProjectSummary = false;
    public String activeEnvironmentId;
    public TestCaseSettings webAUTPreferences;
    public ApiTestSettings apiAUTPreferences;
    public boolean continueOnError = false;
    public SecuritySettings securitySettings;
    public IntegrationSettings integrationSettings;
    @Setter
    @Getter
    private ProjectType projectType;
    /**
     * Only a setter is generated; reads go through the public field.
     */
    @Setter
    public String licence;
}
