package josf.logs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.util.Logger;

import lombok.Getter;

import org.apache.commons.io.FilenameUtils;

/**
 * Controller for all activities concerning logs. Like viewing, viewing
 * history, downloading logs.
 */
public class LogsController {

	@Getter
	private Logger logger;

	/**
	 * Initializes {@link LogsController}
	 */
	public LogsController() {
		logger = Logger.getLogger("LogsController");
	}

	/**
	 * Returns the raw log
	 * 
	 * @param file
	 *            String, name of the file
	 * @return String, containing raw log from the file
	 */
	public String getRawLogs(String file) throws IOException {
		Path logFile = Paths.get("logs", file);
		// A name that resolves outside the logs folder, for example "../x.log", is handled like a
		// missing file and gives an empty string.
		if (!isInLogsFolder(logFile) || !Files.exists(logFile)) {
			return "";
		}
		try {
			// If decoding with the platform charset fails, the file is read again as windows-1252;
			// an IOException from that retry propagates.
			return String.join(System.lineSeparator(), Files.readAllLines(logFile, Charset.defaultCharset()));
		} catch (Exception e) {
			return String.join(System.lineSeparator(), Files.readAllLines(logFile, Charset.forName("windows-1252")));
		}
	}

	/**
	 * Get history of logs in the logs folder
	 * 
	 * @return List of filenames
	 */
	public List<String> getHistory() {
		// Depth 1 lists only the direct children of the logs folder, and only regular files ending
		// in ".log" are kept.
		try (Stream<Path> historyStream = Files.walk(Paths.get("logs"), 1)) {
			List<String> history = historyStream
					.filter(file -> (file.toFile().isFile()
							&& FilenameUtils.getExtension(file.toString()).equals("log")))
					.map(file -> file.toFile().getName())
					.collect(Collectors.toList());
			return history;
		} catch (IOException e) {
			logger.error("Unable to collect history", e);
		}
		// A missing or unreadable logs folder is logged and gives an empty list rather than an
		// exception.
		return Collections.emptyList();
	}

	/**
	 * Gets the full file {@link Path} for a given file
	 * 
	 * @param logFile
	 *            String, name of the file
	 * @return Path
	 */
	public Path getFilePath(String logFile) {
		Path path = Paths.get("logs", logFile);
		if (!isInLogsFolder(path)) {
			throw new IllegalArgumentException("Log file is outside the logs folder: " + logFile);
		}
		return path;
	}

	private boolean isInLogsFolder(Path path) {
		// Both paths are made absolute and normalized first, so ".." segments cannot escape the
		// folder.
		Path base = Paths.get("logs").toAbsolutePath().normalize();
		return path.toAbsolutePath().normalize().startsWith(base);
	}
}
