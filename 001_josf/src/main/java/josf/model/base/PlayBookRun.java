package josf.model.base;

import java.util.List;

import josf.model.environments.EnvironmentInformation;

/**
 * A run of a play book, made up of its play list runs.
 */
public class PlayBookRun {
    /**
     * Holds one entry per play list executed within this play book run.
     */
    public List<PlayListRun> playListRuns;
    public String description;
    public String name;
    public String playBookId;
    public String dateTimeStamp;
    /**
     * Start and end are kept as strings, set when the run begins and finishes.
     */
    public String endDateTimeStamp;
    public EnvironmentInformation environmentInformation;
    public String id;
}
