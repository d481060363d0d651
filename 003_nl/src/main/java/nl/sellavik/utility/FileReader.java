package nl.sellavik.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility class to read files from the filesystem
 */
public class FileReader {

	/**
	 * Stays null when the file could not be read, so every line accessor then throws; check
	 * exists() first.
	 */
	private List<String> lines;
	private boolean exists;

	public FileReader(final String path) {
		// Any IOException, including a missing file or undecodable bytes, is swallowed and only
		// recorded in the exists flag.
		try (BufferedReader br = Files.newBufferedReader(Paths.get(path))) {
			this.lines = br.lines().collect(Collectors.toList());
			this.exists = true;
		} catch (IOException | UncheckedIOException e) {
			this.exists = false;
		}
	}

	public boolean exists() {
		return this.exists;
	}

	/**
	 * Returns a single line of the file
	 * @param index the requested line nr
	 * @return the line
	 */
	public String getLine(int index) {
		return lines.get(index);
	}

	/**
	 * Returns a List of (a part of the) lines of the file, from start up to but not including end
	 * @param start line nr
	 * @param end line nr
	 * @return List line
	 */
	public List<String> getLines(int start, int end){
		List<String> returnedLines = new ArrayList<>();
		// Loops until start equals end, so end must be at least start and at most getLineTotal();
		// getLines(2, 5) returns lines 2, 3 and 4.
		while (start != end){
			returnedLines.add(getLine(start));
			start ++;
		}
		return returnedLines;
	}

	/**
	 * Returns a String of (a part of) all lines of the file
	 * @param start line nr
	 * @param end line nr
	 * @return the concatenated lines
	 */
	public String getLinesFlat(int start, int end){
		StringBuilder returnedLines = new StringBuilder();
		// Lines are joined with no separator, so getLinesFlat(0, 2) on "a" and "b" gives "ab".
		while (start != end){
			returnedLines.append(getLine(start));
			start ++;
		}
		return returnedLines.toString();
	}

	/**
	 * Returns the total number of lines in the file
	 * @return the line total
	 */
	public int getLineTotal(){ return lines.size(); }

}
