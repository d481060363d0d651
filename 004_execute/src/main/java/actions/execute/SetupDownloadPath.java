/*
 * Points a Chromium browser session, through DevTools, at a chosen download folder and reports
 * each download's progress to the test context. The single execute method checks the path, creates
 * the folder if it is missing, may empty it, then sends the download-behavior command and
 * registers two listeners. The listeners capture the "Remove after test" flag and keep running
 * after execute returns. The folder is created before the DevTools check, so an unsupported
 * browser still leaves the folder on disk.
 */
package actions.execute;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import josf.action.BaseAction;
import josf.action.DataFieldType;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.model.testStep.WebBrowserFileDownload;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.devtools.v156.browser.Browser;

/**
 * The option names declared here must match, character for character, the strings passed to
 * getOption in execute.
 */
@JosfAction(
        subActions = {
                @JosfSubAction(
                		name = "Setup file download path",
                		subActionId = "files-setup-download-path",
                		description = "Select a folder, in which downloaded files are placed. Use '${getProjectPath()}/file-repository' (or a subfolder of that) to place them in the Files section of JOSF",
                		objectFieldOptions = @JosfObjectFieldOptions(hidden = true),
                		dataFieldOptions = @JosfDataFieldOptions(label = "Download folder", type = DataFieldType.folder),
                		options = {
                				@JosfActionOption(name = "Clear directory on start", type = Boolean.class, initialValue = "false", description = "Clears the directory at the start of this action"),
                				@JosfActionOption(name = "Remove after test", type = Boolean.class, initialValue = "false", description = "Removes downloaded files at the end of the test")
                		}
                )
        },
        description = "A setup step which JOSF will use to place file downloads.",
        category = "1. Common",
        actionPack = "File actions",
        version = 2,
        actionId = "files-setup-download-path",
        name = "Setup downloads",
        icon = "download"
)
public class SetupDownloadPath extends WebAction {

	@Override
	public BaseAction execute() {
		var driver = this.getAUT().getWebDriver();
		// A driver that does not implement HasDevTools yields an empty Optional, which the
		// check below reports as an unsupported browser.
		var possibleDevTools = driver instanceof HasDevTools ? ((HasDevTools) driver).maybeGetDevTools() : Optional.<DevTools>empty();
		// The data field holds the folder path, taken as text and resolved relative to the working
		// directory unless absolute.
		var directory = Paths.get(this.getData().toString());
		boolean clearAtstart = this.getOption("Clear directory on start", Boolean.class);
		boolean removeAfterTest = this.getOption("Remove after test", Boolean.class);
		// check if we are getting a directory, otherwise produce an error
		if(!FilenameUtils.getExtension(directory.toString()).isBlank()) {
			// Only the extension of the last path segment decides. For example, 'out/files'
			// passes, while 'out/build.v2' is rejected even if such a folder exists.
			this.setResult(Status.ERROR, "The given path is not a directory");
			return this;
		} 
		// create directories if they did not exist yet
		if(!directory.toFile().exists()) {
			try {
				// Missing parent folders are created as well.
				Files.createDirectories(directory);
			} catch (IOException e) {
				this.setResult(Status.ERROR, "Unable to create a directory at " + directory.toString());
				return this;
			}
		}
		if(!possibleDevTools.isPresent()) {
			this.setResult(Status.ERROR, "This action only works on modern Chromium based (Chrome, Edge) browsers");
			return this;
		}
		// clear directory if required
		if(clearAtstart) {
			try {
				// Deletes the folder's contents but keeps the folder itself.
				FileUtils.cleanDirectory(directory.toFile());
			} catch (IOException e) {
				// if a clear is not possible, produce an error
				this.setResult(Status.ERROR, "Cleaning the given directory failed: " + e.getMessage());
				return this;
			}
		}
		// The final argument of the command turns on download events; without it neither listener
		// below would fire.
		var devTools = possibleDevTools.get();
		// set the download behavior
		devTools.send(Browser.setDownloadBehavior(
				Browser.SetDownloadBehaviorBehavior.ALLOW, 
				Optional.empty(), 
				Optional.of(directory.toAbsolutePath().toString()), 
				Optional.of(true)
				));
		// add listener for when download starts
		devTools.addListener(Browser.downloadWillBegin(), event -> {
			var state = new WebBrowserFileDownload();
			state.setDone(false);
			// The GUID is what links this start record to the later progress records of the same
			// download.
			state.setId(event.getGuid());
			// Only the start event carries the file name; progress records leave it unset.
			state.setFileName(event.getSuggestedFilename());
			state.setShouldDelete(removeAfterTest);
		    state.setReceivedBytes(0);
		    state.setTotalBytes(0);
		    state.setState("STARTING");
		    getContext().updateFileDownloadState(state);
		});
		// add listener for download progress; the download is done once a file path is known
		devTools.addListener(Browser.downloadProgress(), progress -> {
			var state = new WebBrowserFileDownload();
			var doneFilePath = progress.getFilePath();
			if(doneFilePath.isPresent()) {
				state.setFilePath(doneFilePath.get());
			}
			// A download counts as done exactly when the browser reports a file path, whatever the
			// state name says.
			state.setDone(doneFilePath.isPresent());
		    state.setId(progress.getGuid());
		    state.setReceivedBytes(progress.getReceivedBytes());
		    state.setTotalBytes(progress.getTotalBytes());
		    state.setShouldDelete(removeAfterTest);
		    state.setState(progress.getState().name());
		    getContext().updateFileDownloadState(state);
		});
		// INFO marks success; the listeners stay registered on the session after this returns.
		this.setResult(Status.INFO, String.format("Download path has been set to '%s'", directory));
		return this;
	}

}
