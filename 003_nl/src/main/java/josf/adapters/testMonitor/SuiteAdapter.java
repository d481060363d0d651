/*
 * Converts a playbook run into a two-level reporter Suite tree: one suite named after the
 * playbook, holding one child suite per playlist run. Inside each playlist suite, every feature
 * becomes a nested suite and every traditional test case becomes a test case. A single
 * TestcaseAdapter, owned by this instance, does the per-item conversion. Before that, test case
 * names are made unique within the playlist in two steps.
 */
package josf.adapters.testMonitor;

import com.solnebex.client.reporter.resources.Suite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import josf.model.base.PlayBookRun;
import josf.model.base.PlayListRun;
import josf.model.base.TraditionalTestCase;

public class SuiteAdapter {

	private final TestcaseAdapter testcaseAdapter;

	public SuiteAdapter() {
		testcaseAdapter = new TestcaseAdapter();
	}

	public Suite adaptPlaylists(PlayBookRun playbookRunResult) {
		List<PlayListRun> playListRuns = playbookRunResult.playListRuns;
		if (playListRuns == null) {
			// A missing list is rejected, while an empty list yields a playbook suite with no
			// children.
			throw new IllegalArgumentException("Playlistruns are missing");
		}
		Suite playbookSuite = new Suite(playbookRunResult.name);
		for (PlayListRun playListRun : playListRuns) {
			Suite playlistSuite = createPlaylistSuite(playListRun);
			playbookSuite.addSuite(playlistSuite);
		}
		return playbookSuite;
	}

	private Suite createPlaylistSuite(PlayListRun playListRun) {
		Suite playlistSuite = new Suite(playListRun.name);
		// Feature suites are added before the playlist's test cases, so they come first in the
		// suite.
		if (playListRun.features != null) {
			playListRun.features.forEach(f -> playlistSuite.addSuite(testcaseAdapter.adaptFeature(f)));
		}
		if (playListRun.testCases != null) {
			// First pass: count occurrences of each title
			Map<String, Long> titleCounts = playListRun.testCases.stream()
				.collect(Collectors.groupingBy(tc -> tc.title, Collectors.counting()));
			
			// Second pass: add suffix to duplicate titles
			List<String> displayNames = new ArrayList<>();
			// Example: titles "Login", "Login", "Logout" with ids a and b on the duplicates become
			// "Login (a)", "Login (b)" and "Logout".
			for (TraditionalTestCase tc : playListRun.testCases) {
				String displayName = tc.title;
				if (titleCounts.getOrDefault(tc.title, 0L) > 1) {
					displayName = tc.title + " (" + tc.id + ")";
				}
				displayNames.add(displayName);
			}

			// Track occurrences of final displayName to avoid collisions with other titles
			Map<String, Long> displayNameCounts = displayNames.stream()
				.collect(Collectors.groupingBy(n -> n, Collectors.counting()));
			Map<String, Integer> displayNameIndex = new HashMap<>();
			
			// Third pass: adapt test cases with final display names
			for (int i = 0; i < playListRun.testCases.size(); i++) {
				TraditionalTestCase tc = playListRun.testCases.get(i);
				String finalDisplayName = displayNames.get(i);
				
				// If this final title would collide, add (1), (2), ... suffixes
				if (displayNameCounts.getOrDefault(finalDisplayName, 0L) > 1) {
					// Numbering starts at 1 and rises by one per occurrence of that exact name, in
					// list order.
					int idx = displayNameIndex.merge(finalDisplayName, 1, Integer::sum);
					finalDisplayName = finalDisplayName + " (" + idx + ")";
				}
				
				// Skipped test cases are left out here, but they were counted above, so suffix
				// numbers can have gaps.
				testcaseAdapter.adaptTraditionalTestcase(tc, finalDisplayName)
					.ifPresent(playlistSuite::addTestCase);
			}
		}
		return playlistSuite;
	}

}
