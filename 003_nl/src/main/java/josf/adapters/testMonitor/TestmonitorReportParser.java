/*
 * Static entry points for report building. filterPlaylists returns a new PlayBookRun that keeps
 * only the playlists whose names are allowed, copying the name and both timestamps. buildSuite
 * turns a run into a Suite through a fresh SuiteAdapter.
 */
package josf.adapters.testMonitor;

import com.solnebex.client.reporter.resources.Suite;

import java.util.List;
import java.util.stream.Collectors;

import josf.model.base.PlayBookRun;
import josf.model.base.PlayListRun;

public class TestmonitorReportParser {

    public static PlayBookRun filterPlaylists(PlayBookRun run, List<String> allowedPlaylists) {
        List<PlayListRun> playlistRuns = run.playListRuns;
        if (playlistRuns == null) {
            throw new IllegalArgumentException("Invalid JSON: 'playListRuns' is missing");
        }
        // Matching is exact and case-sensitive, and input order is kept. An empty allowed list
        // leaves no playlists.
        List<PlayListRun> filtered = playlistRuns.stream().filter(p -> allowedPlaylists.contains(p.name)).collect(Collectors.toList());
        PlayBookRun filteredRun = new PlayBookRun();
        filteredRun.name = run.name;
        filteredRun.dateTimeStamp = run.dateTimeStamp;
        filteredRun.endDateTimeStamp = run.endDateTimeStamp;
        // The filtered run holds the same playlist objects as the input run.
        filteredRun.playListRuns = filtered;
        return filteredRun;
    }

    public static Suite buildSuite(PlayBookRun playbookRunResult) {
        SuiteAdapter suiteAdapter = new SuiteAdapter();
        return suiteAdapter.adaptPlaylists(playbookRunResult);
    }

}
