/*
 * Passes when the path given in the file path option exists on disk and fails otherwise, naming
 * the path in either message.
 */
package actions.verify;

import java.io.File;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.file.FileAction;

/**
 * This action checks if a file exists. It takes the file path as a parameter and verifies whether the file exists at
 * the given path.
 */
@JosfAction(name = "File exists verification", icon = "folder_check", description = "Verifies the given file exists.", actionId = "files-verify-file-exists", subActions = {
		@JosfSubAction(name = "File exists", subActionId = "files-verify-file-exists",
				description = "Verifies whether a file exists.", objectFieldOptions = @JosfObjectFieldOptions(hidden = true),
				dataFieldOptions = @JosfDataFieldOptions(hidden = true), options = {
				@JosfActionOption(description = "The path to the file", initialValue = "${getProjectPath()}/file-repository", name = "File path", type = String.class)
		})
}, category = "1. Common", actionPack = "File actions", version = 2)
public class FileExists extends FileAction {
	@Override
	public BaseAction execute() {
		// The path comes only from the "File path" option, whose initial value points into the
		// project's file repository; the object and data fields are hidden and not read.
		String filePath = getOption("File path", String.class);
		File file = new File(filePath);

		// File.exists is also true for a directory, so a folder at the path passes too; a missing
		// path is FAIL here, whereas the size check reports ERROR.
		if (!file.exists()) {
			setResult(Status.FAIL, "The file does not exist at the given path: " + filePath);
			return this;
		}

		setResult(Status.PASS, "The file exists at the given path: " + filePath);
		return this;
	}
}
