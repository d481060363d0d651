/*
 * Compares a file's size in whole kilobytes with an expected size, within a tolerance, for three
 * sub-actions: equal, less than and greater than. execute reads the path, expected size and
 * threshold options and reports ERROR when the file is missing or its size cannot be read. It then
 * dispatches on the sub-action id to one of three protected comparison helpers and turns their
 * answer into PASS or FAIL, naming actual, expected and threshold. The "Or equal to" option
 * decides whether the threshold widens or narrows the less-than and greater-than bounds.
 */
package actions.verify;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

/**
 * This action verifies the size of a file in the download path. It provides options to check if the file size is equal to, less than, or greater than an expected size within a given threshold.
 */
@JosfAction(name = "File size verification", icon = "folder_check", description = "Verifies the size of a file in the download path.", actionId = "files-verify-file-size", subActions = {
		@JosfSubAction(name = "Is equal to", subActionId = "files-verify-file-size-equal",
				description = "Verifies the size of a file in the download path.", objectFieldOptions = @JosfObjectFieldOptions(hidden = true),
				dataFieldOptions = @JosfDataFieldOptions(hidden = true), options = {
				@JosfActionOption(description = "The path to the file", initialValue = "${getProjectPath()}/file-repository", name = "File path", type = String.class),
				@JosfActionOption(description = "Expected file size in kilobytes", initialValue = "0", name = "File size (kilobytes)", type = Integer.class),
				@JosfActionOption(description = "Threshold in kilobytes", initialValue = "0", name = "Threshold (kilobytes)", type = Integer.class)
		}),
		@JosfSubAction(name = "Is less than", subActionId = "files-verify-file-size-less-than",
				description = "Verifies the size of a file in the download path.", objectFieldOptions = @JosfObjectFieldOptions(hidden = true),
				dataFieldOptions = @JosfDataFieldOptions(hidden = true), options = {
				@JosfActionOption(description = "The path to the file", initialValue = "${getProjectPath()}/file-repository", name = "File path", type = String.class),
				@JosfActionOption(description = "Filesize (kilobytes) should be less than this value", initialValue = "0", name = "File size (kilobytes)", type = Integer.class),
				@JosfActionOption(description = "Threshold in kilobytes", initialValue = "0", name = "Threshold (kilobytes)", type = Integer.class),
				@JosfActionOption(description = "When enabled, the file size is allowed to be equal to the expected size", initialValue = "true", name = "Or equal to", type = Boolean.class)
		}),
		@JosfSubAction(name = "Is greater than", subActionId = "files-verify-file-size-greater-than",
				description = "Verifies the size of a file in the download path.", objectFieldOptions = @JosfObjectFieldOptions(hidden = true),
				dataFieldOptions = @JosfDataFieldOptions(hidden = true), options = {
				@JosfActionOption(description = "The path to the file", initialValue = "${getProjectPath()}/file-repository", name = "File path", type = String.class),
				@JosfActionOption(description = "Filesize (kilobytes) should be greater than this value", initialValue = "0", name = "File size (kilobytes)", type = Integer.class),
				@JosfActionOption(description = "Threshold in kilobytes", initialValue = "0", name = "Threshold (kilobytes)", type = Integer.class),
				@JosfActionOption(description = "When enabled, the file size is allowed to be equal to the expected size", initialValue = "true", name = "Or equal to", type = Boolean.class)
		})
}, category = "1. Common", actionPack = "File actions", version = 2)
public class FileSizeVerifications extends WebAction {
	@Override
	public BaseAction execute() {
		// Both options are Integer and widen to long, so helper arithmetic such as expectedSize +
		// threshold runs in long.
		long threshold = getOption("Threshold (kilobytes)", Integer.class);
		long expectedSize = getOption("File size (kilobytes)", Integer.class);
		String filePath = getOption("File path", String.class);
		File file = new File(filePath);

		// A missing file is ERROR, not FAIL, since no size can be compared.
		if (!file.exists()) {
			setResult(Status.ERROR, "The file does not exist at the given path: " + filePath);
			return this;
		}

		long actualSize;
		try {
			// Integer division truncates, e.g. 2047 bytes gives 1 and any file under 1024 bytes
			// gives 0, so differences below a kilobyte are not seen.
			actualSize = Files.size(file.toPath()) / 1024;
		} catch (IOException e) {
			setResult(Status.ERROR, "Error reading file size: " + e.getMessage());
			return this;
		}

		// Each case sets exactly one result and breaks; an id outside the three known ones gives
		// ERROR through default.
		switch (getSubActionId()) {
		case "files-verify-file-size-equal":
			if (isEqualTo(actualSize, expectedSize, threshold)) {
				setResult(Status.PASS,
						"The file size is equal to the expected size within the given threshold. Actual size: "
								+ actualSize + " Kb, Expected size: " + expectedSize + " Kb, Threshold: "
								+ threshold + " Kb.");
				break;
			} else {
				setResult(Status.FAIL,
						"The file size is not equal to the expected size within the given threshold. Actual size: "
								+ actualSize + " Kb, Expected size: " + expectedSize + " Kb, Threshold: "
								+ threshold + " Kb.");
				break;
			}
		case "files-verify-file-size-less-than":
			// "Or equal to" is read only by the less-than and greater-than branches; the equal
			// branch has no such option.
			if (isLessThan(actualSize, expectedSize, threshold,
					getOption("Or equal to", Boolean.class))) {
				setResult(Status.PASS,
						"The file size is less than the expected size within the given threshold. Actual size: "
								+ actualSize + " Kb, Expected size: " + expectedSize + " Kb, Threshold: "
								+ threshold + " Kb.");
				break;
			} else {
				setResult(Status.FAIL,
						"The file size is not less than the expected size within the given threshold. Actual size: "
								+ actualSize + " Kb, Expected size: " + expectedSize + " Kb, Threshold: "
								+ threshold + " Kb.");
				break;
			}
		case "files-verify-file-size-greater-than":
			if (isGreaterThan(actualSize, expectedSize, threshold,
					getOption("Or equal to", Boolean.class))) {
				setResult(Status.PASS,
						"The file size is greater than the expected size within the given threshold. Actual size: "
								+ actualSize + " Kb, Expected size: " + expectedSize + " Kb, Threshold: "
								+ threshold + " Kb.");
				break;
			} else {
				setResult(Status.FAIL,
						"The file size is not greater than the expected size within the given threshold. Actual size: "
								+ actualSize + " Kb, Expected size: " + expectedSize + " Kb, Threshold: "
								+ threshold + " Kb.");
				break;
			}
		default:
			setResult(Status.ERROR, "Unknown sub action id: " + getSubActionId());
			break;
		}

		return this;
	}

	// Passes when actual lies within threshold of expected on either side, e.g. expected 100 and
	// threshold 5 accept 95 to 105 inclusive; a threshold of 0 demands an exact match.
	protected boolean isEqualTo(long actualSize, long expectedSize, long threshold) {
		return Math.abs(actualSize - expectedSize) <= threshold;
	}

	// With orEqualTo the threshold loosens the bound, so expected 100 and threshold 5 accept up to
	// 105; without it the threshold tightens the bound, accepting only sizes below 95.
	protected boolean isLessThan(long actualSize, long expectedSize, long threshold, boolean orEqualTo) {
		if (orEqualTo) {
			return actualSize <= expectedSize + threshold;
		}
		return actualSize < expectedSize - threshold;
	}

	// Mirror of isLessThan: with orEqualTo, expected 100 and threshold 5 accept 95 and above;
	// without it only sizes above 105 pass.
	protected boolean isGreaterThan(long actualSize, long expectedSize, long threshold, boolean orEqualTo) {
		if (orEqualTo) {
			return actualSize >= expectedSize - threshold;
		}
		return actualSize > expectedSize + threshold;
	}
}
