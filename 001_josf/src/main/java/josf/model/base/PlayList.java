package josf.model.base;

import java.util.List;

import lombok.Data;

/***
 * PlayList is a named set of entries (features and/or test cases) to be run,
 * optionally filtered and reported to external reporters.
 * @see Filterable  is a unified entity that contains the whole inclusion/filter information.
 */
@Data
public class PlayList {
    String name;
    /**
     * These flags choose whether features, test cases and filters from inclusion are used.
     */
    boolean includeFeatures;
    boolean includeTestCases;
    boolean applyFilters;
    boolean applyAdvancedFilters;
    List<ExternalReporterType> externalReporters;
    Filterable inclusion;
    /**
     * Copied into each play list run so parallel settings travel with it.
     */
    private ParallelRunPreferences parallel;

}
