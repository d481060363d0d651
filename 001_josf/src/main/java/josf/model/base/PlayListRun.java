package josf.model.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import josf.model.gherkin.RanFeature;

import lombok.Getter;
import lombok.Setter;

/***
 * PlayListRun is the run of a play list within a play book run, holding its features and testcases.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayListRun {
    public List<RanFeature> features;
    public List<TraditionalTestCase> testCases;
    public String name;
    /**
     * Parallel preferences and reporters are private with accessors, unlike the public fields
     * above.
     */
    @Getter @Setter private ParallelRunPreferences parallel;
    @Getter @Setter private List<ExternalReporterType> externalReporters;
}
