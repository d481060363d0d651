/*
 * Summarizes a playbook by title, test case count and summed occurrences per tag.
 */
package josf.storage.workspace;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
class PlaybookSummary {
	
	private String title;
	private int numberOfTestcases;
	private Map<String,Integer> tags = new HashMap<>();
	
	public void addTag(String tag, Integer occurances) {
		tag = tag.replaceFirst("@", "");
		// Adds to an existing count, otherwise stores it: "@smoke" with 2, then 3, gives smoke=5.
		tags.computeIfPresent(tag, (key, val) -> val+occurances);
		tags.putIfAbsent(tag, occurances);
	}
}
