/*
 * Vert.x request handlers that expose git operations on a workspace project over HTTP. Most
 * handlers read the "project-id" header, look up the project's folder through
 * Starter.getWorkspace(), build a GitController from the project's stored version control
 * settings, run one operation and end the response with a status code and a body that is either
 * the text true/false, serialised JSON or an exception message. Failures map to 400 or 417 in some
 * handlers and to a plain false with status 200 in others. A single websocket kept in
 * Starter.gitSocket is opened by openLog, cleared when it closes, and receives the messages passed
 * to sendLog.
 */
package nl.sellavik.receivePorts.vcs;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import josf.action.Status;
import josf.storage.workspace.ProjectModel;
import josf.storage.workspace.VersionControlSettings;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.vcs.git.GitController;
import josf.vcs.git.GitControllerException;
import josf.vcs.git.GitLogObject;

import nl.sellavik.models.vcs.ConflictingFiles;
import nl.sellavik.models.vcs.FetchResult;
import nl.sellavik.models.vcs.PullResult;
import nl.sellavik.models.vcs.ResolveFile;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.util.Base64;

import webApp.Starter;

public class GitRoutes {

	/* ----- Logger ----- */
	private static Logger logger = Logger.getLogger("GitRoutes");

	/**
	 * Creates an instance of the GitController for the project that the request belongs to
	 *
	 * @param routingContext The RoutingContext to get the project id from
	 * @return A valid instance of the GitController
	 * @throws IOException In case it can't find a valid instance of the GitController
	 */
	private static GitController getController(RoutingContext routingContext) throws IOException, GitAPIException {
		String projectId = routingContext.request().headers().get("project-id");
		ProjectModel project = Starter.getWorkspace().getProject(projectId);
		String projectLocation = project.getLocation();

		VersionControlSettings versionControlSettings = project.getVersionControlSettings();

		// Each call builds a new controller from the settings as currently stored, so no git state
		// is kept between requests.
		return new GitController(projectLocation,
				versionControlSettings.getAlias(),
				versionControlSettings.getEmailAddress(),
				versionControlSettings.getUsername(),
				versionControlSettings.getPassword());
	}


	/**
	 * Checks login details from the body by running a fetch with a controller made only for this
	 * check; the reply is always status 200 with the text true or false.
	 */
	public static void testCredentials(RoutingContext routingContext) {
		int statusCode = 200;

		String projectId = routingContext.request().headers().get("project-id");

		ProjectModel project = Starter.getWorkspace().getProject(projectId);
		String projectLocation = project.getLocation();

		boolean isSuccessful;
		try {
			GitCredentials gitCredentials = ObjectMapper.getMapper().readValue(routingContext.body().asString(), GitCredentials.class);
			GitController testController = new GitController(projectLocation, "test-credentials", "", gitCredentials.username, gitCredentials.password);
			isSuccessful = testController.__fetch();
		} catch (IOException | GitAPIException e) {
			// A body that can't be parsed and a failing fetch both end as false, never as an error
			// status.
			isSuccessful = false;
		}
		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + String.format("%b", isSuccessful).length())
				.setStatusCode(statusCode).end("" + isSuccessful);
	}

	/**
	 * Turns the project folder into a repository for the remote URL in the body, then fetches and
	 * resets with the same settings.
	 */
	public static void initRepository(RoutingContext routingContext) {
		int statusCode = 200;

		String projectId = routingContext.request().headers().get("project-id");

		ProjectModel project = Starter.getWorkspace().getProject(projectId);
		String projectLocation = project.getLocation();

		boolean isSuccessful = false;
		try {
			VersionControlSettings settings = ObjectMapper.getMapper().readValue(routingContext.body().asString(), VersionControlSettings.class);
			// Only this result decides the reply; if init reports false, no controller is built
			// and nothing is fetched.
			isSuccessful = GitController.init(settings.getRemoteUrl(), new File(projectLocation));
			if (isSuccessful) {
				GitController controller = new GitController(projectLocation,
						settings.getAlias(),
						settings.getEmailAddress(),
						settings.getUsername(),
						settings.getPassword());

				//We're fetching once and resetting the contents of the repository. This is so we know we have a base revision.
				controller.__fetch();
				// The results of fetch and reset are not checked, so they only change the reply to
				// false when one of them throws.
				controller.__reset();

			}
		} catch (IOException | GitAPIException e) {
			isSuccessful = false;
		}
		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + String.format("%b", isSuccessful).length())
				.setStatusCode(statusCode).end("" + isSuccessful);
	}


	/**
	 * Needs no project header; the URL, login and proxy all come from the body.
	 */
	public static void testRepoConnection(RoutingContext routingContext) {
		int statusCode = 200;


		boolean canConnect;
		try {
			GitRepoConnectionInformation gitCredentials = ObjectMapper.getMapper().readValue(routingContext.body().asString(), GitRepoConnectionInformation.class);
			canConnect = GitController.testRemote(gitCredentials.repoUrl, gitCredentials.username, gitCredentials.password, gitCredentials.proxySettings);
		} catch (IOException e) {
			// Only IOException is caught here, so a failure during parsing or the remote test
			// arrives as that type or escapes the handler.
			canConnect = false;
		}

		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + String.format("%b", canConnect).length())
				.setStatusCode(statusCode).end("" + canConnect);
	}

	/**
	 * Writes the side chosen for each conflicting file over the working copy, builds a commit
	 * message from those choices and then syncs while the merge is still open.
	 */
	public static void applyChoicesAndSync(RoutingContext routingContext) {
		Buffer response = Buffer.buffer();
		int statusCode = 200;

		String projectId = routingContext.request().headers().get("project-id");

		ProjectModel project = Starter.getWorkspace().getProject(projectId);
		String projectLocation = project.getLocation();

		try {
			StringBuilder commitMessage = new StringBuilder();
			StringBuilder writeErrors = new StringBuilder();
			ConflictingFiles conflictingFiles = ObjectMapper.getMapper().readValue(routingContext.body().asString(), ConflictingFiles.class);

			conflictingFiles.getOtherFileTypes().forEach(file -> {
				String finalFileContents = null;

				Path projectPath = Paths.get(projectLocation).toAbsolutePath().normalize();
				Path fileLocation = Paths.get(projectLocation, file.getId()).toAbsolutePath().normalize();
				// Ids are resolved against the project folder and normalised first, so an id such
				// as "../x" lands outside it and is skipped with only a log line; it adds nothing
				// to the commit message and does not fail the request.
				if (!fileLocation.startsWith(projectPath)) {
					logger.error("File is outside of the project folder: " + file.getId());
					return;
				}

				// One line per accepted file, the choice then the id, each ended by \r\n; every
				// file gets a line even if no content is written for it.
				commitMessage.append(String.format("%s: %s\r\n", file.getChoice(), file.getId()));

				// A choice other than OURS or THEIRS leaves finalFileContents null, so that file
				// is left as it is on disk.
				switch (file.getChoice()) {
					case OURS:
						// The side is loaded from the project location before it is read, the same
						// way getConflictingFiles fills both sides.
						file.setOurs(projectLocation);
						finalFileContents = file.getOurs();
						break;
					case THEIRS:
						file.setTheirs(projectLocation);
						finalFileContents = file.getTheirs();
						break;
					default:
						break;
				}
				if (finalFileContents != null) {
					try (PrintWriter out = new PrintWriter(new FileWriter(fileLocation.toString()))) {
						// The chosen content is parsed as a JSON object and written back pretty
						// printed; content that isn't a JSON object throws and is recorded as a
						// write error for that file.
						JsonObject object = new JsonObject(finalFileContents);
						out.write(Json.encodePrettily(object));
					} catch (Exception e1) {
						logger.error(e1);
						writeErrors.append(String.format("%s: %s\r\n", file.getId(), e1.getMessage()));
					}
				}
			});

			// Every file is tried before this check, and any write failure stops the sync; the
			// message lists each failing id with its error.
			if (writeErrors.length() > 0) throw new IOException(writeErrors.toString());

			getController(routingContext).syncWhileMerging(commitMessage.toString());
		} catch (IOException | GitControllerException | GitAPIException e) {
			// Parse, write and git failures all share status 417, with the exception message as
			// the body.
			statusCode = 417;
			response.appendString(e.getMessage());
		}

		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + response.length())
				.setStatusCode(statusCode).end(response);
	}

	/**
	 * Aborts the merge in progress; success sends an empty body, failure sends 400 with the
	 * message.
	 */
	public static void stopMerge(RoutingContext routingContext) {
		Buffer response = Buffer.buffer();
		int statusCode = 200;

		try {
			GitController controller = getController(routingContext);
			controller.abortMerge();
		} catch (IOException | GitAPIException exception) {
			statusCode = 400;
			response.appendString(exception.getMessage());
		}
		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + response.length())
				.setStatusCode(statusCode).end(response);
	}

	/**
	 * Stages all files and commits them, using the request body as the commit message.
	 */
	public static void commit(RoutingContext routingContext) {
		Buffer response = Buffer.buffer();
		int statusCode = 200;

		String commitMessage = routingContext.body().asString();

		try {
			GitController controller = getController(routingContext);

			// Only a null body gets a generated message; an empty string is committed as given.
			if (commitMessage == null) commitMessage = controller.createCommitMessage();

			controller.addAllFiles();
			controller.commit(commitMessage);
			
		} catch (IOException | GitAPIException exception) {
			statusCode = 400;
			response.appendString(exception.getMessage());
		}
		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + response.length())
				.setStatusCode(statusCode).end(response);
	}


    /**
     * Pulls and reports as JSON whether a merge is now in progress, which is how a pull that
     * conflicts shows up to the client.
     */
    public static void pull(RoutingContext routingContext) {
        Buffer response = Buffer.buffer();
        int statusCode = 200;

        try {
            GitController controller = getController(routingContext);

            controller.__pull();
            
            // Read after the pull, so a pull that ends in conflicts reports merging as true.
            boolean isMerging = controller.isMerging();

            PullResult result = new PullResult();
            result.setMerging(isMerging);

            response.appendBytes(ObjectMapper.getMapper().writeValueAsBytes(result));

        } catch (IOException | GitAPIException exception) {
            statusCode = 400;
            response.appendString(exception.getMessage());
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .setStatusCode(statusCode).end(response);
    }


	/**
	 * Pushes and replies with the controller's boolean; unlike testCredentials, an exception gives
	 * false with status 400.
	 */
	public static void push(RoutingContext routingContext) {
		int statusCode = 200;
		boolean isSuccessful = false;

		try {
			GitController controller = getController(routingContext);
			isSuccessful = controller.__push();
		} catch (IOException | GitAPIException exception) {
			isSuccessful = false;
			statusCode = 400;
		}

		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + String.format("%b", isSuccessful).length())
				.setStatusCode(statusCode).end("" + isSuccessful);
	}

	/**
	 * Soft resets through the controller, replying in the same way as push.
	 */
	public static void softReset(RoutingContext routingContext) {
		int statusCode = 200;

		boolean isSuccessful = false;
		try {
			GitController controller = getController(routingContext);
			isSuccessful = controller.__softReset();
		} catch (IOException | GitAPIException exception) {
			isSuccessful = false;
			statusCode = 400;
		}
		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + String.format("%b", isSuccessful).length())
				.setStatusCode(statusCode).end("" + isSuccessful);
	}

	/**
	 * Gathers the repository status into one FetchResult: commits ahead and behind, uncommitted
	 * and conflicting counts, a generated change message, the current branch and whether the
	 * remote could be reached.
	 */
	public static void fetch(RoutingContext routingContext) {
		Buffer response = Buffer.buffer();
		int statusCode = 200;

		try {
			GitController controller = getController(routingContext);
			String changeMessage = controller.createCommitMessage();

			FetchResult result = new FetchResult();
			result.setStagedChanges(controller.getCommitCountAhead());
			result.setRemoteChanges(controller.getCommitCountBehind());
			result.setUncommittedChanges(controller.getUncommittedCount());
			result.setConflictingFiles(controller.getConflictingFiles().size());
			result.setChangeMessage(changeMessage);
			result.setCurrentBranch(controller.getCurrentBranch());

			// A remote error the controller recorded is reported inside the body while the status
			// stays 200.
			if (controller.hadRemoteError()) {
				result.setRemoteAvailable(false);
				result.setRemoteError(controller.getLastRemoteError());
			} else {
				result.setRemoteAvailable(true);
				result.setRemoteError(null);
			}

			response.appendBytes(ObjectMapper.getMapper().writeValueAsBytes(result));
		} catch (IOException | GitAPIException exception) {
			// On an exception the status also stays 200; the client still receives a FetchResult,
			// with zero counts, the remote marked unavailable and the message as the remote error.
			FetchResult errorResult = new FetchResult();
			errorResult.setRemoteChanges(0);
			errorResult.setStagedChanges(0);
			errorResult.setUncommittedChanges(0);
			errorResult.setConflictingFiles(0);
			errorResult.setRemoteAvailable(false);
			errorResult.setRemoteError(exception.getMessage());
			try {
				// A fresh buffer drops any bytes written before the exception.
				response = Buffer.buffer();
				response.appendBytes(ObjectMapper.getMapper().writeValueAsBytes(errorResult));
			} catch (Exception e) {
				// If serialising the error result fails, the reply is an empty body with status
				// 200.
				logger.error("Failed to read error result", e);
			}
		}

		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + response.length())
				.setStatusCode(statusCode).end(response);
	}

	/**
	 * Lists the conflicting files with both sides loaded, in the same ConflictingFiles shape that
	 * applyChoicesAndSync reads back.
	 */
	public static void getConflictingFiles(RoutingContext routingContext) {
		Buffer response = Buffer.buffer();
		int statusCode = 200;

		String projectId = routingContext.request().headers().get("project-id");

		ProjectModel project = Starter.getWorkspace().getProject(projectId);
		String projectLocation = project.getLocation();

		try {
			List<String> conflictingFilesRaw = getController(routingContext).getConflictingFiles();
			ConflictingFiles conflictingFiles = new ConflictingFiles();

			conflictingFiles.setOtherFileTypes(new ArrayList<>());

			// Each conflicting path gets its ours and theirs content loaded from the project
			// folder, and its id doubles as the display name.
			conflictingFilesRaw.forEach(conflict -> {
				ResolveFile unresolved = new ResolveFile();
				unresolved.setId(conflict);
				unresolved.setOurs(projectLocation);
				unresolved.setTheirs(projectLocation);
				unresolved.setDisplayName(unresolved.getId());

				// Files whose two sides are equal are left out, so only files that really differ
				// are offered for a choice.
				if (!unresolved.getOurs().equals(unresolved.getTheirs()))
					conflictingFiles.getOtherFileTypes().add(unresolved);
			});

			response.appendBytes(ObjectMapper.getMapper().writeValueAsBytes(conflictingFiles));
		} catch (IOException | GitAPIException e) {
			statusCode = 400;
			response.appendString(e.getMessage());
		}

		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + response.length())
				.setStatusCode(statusCode).end(response);
	}

	/**
	 * Sends the controller's log serialised as JSON, or 400 with the error message.
	 */
	public static void getLog(RoutingContext routingContext) {
		Buffer response = Buffer.buffer();
		int statusCode = 200;

		try {
			GitController controller = getController(routingContext);
			response.appendBytes(ObjectMapper.getMapper().writeValueAsBytes(controller.getLog()));
		} catch (IOException | GitAPIException exception) {
			statusCode = 400;
			response.appendString(exception.getMessage());
		}

		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + response.length())
				.setStatusCode(statusCode).end(response);
	}

	/**
	 * Asks GitController whether the project folder has version control, without building a
	 * controller; nothing here is caught, so a failing project lookup escapes the handler.
	 */
	public static void hasVCS(RoutingContext routingContext) {
		int statusCode = 200;

		String projectId = routingContext.request().headers().get("project-id");

		ProjectModel project = Starter.getWorkspace().getProject(projectId);
		String projectLocation = project.getLocation();

		boolean canVCS = GitController.hasVCS(projectLocation);

		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + String.format("%b", canVCS).length())
				.setStatusCode(statusCode).end("" + canVCS);
	}

	/**
	 * Checks out the branch named in the body, creating it locally first when no local branch has
	 * that name.
	 */
	public static void switchBranch(RoutingContext routingContext) {
		int statusCode = 200;

		String newBranchName = routingContext.body().asString();
		boolean shouldPublish;
		boolean switched = false;

		try {
			GitController controller = getController(routingContext);

			shouldPublish = false;

			// A branch that doesn't exist locally yet is created first
			if (controller.getAllLocalBranches().stream().noneMatch(branch -> branch.getName().equals(newBranchName)))
				shouldPublish = controller.createBranch(newBranchName);

			switched = controller.checkoutBranch(newBranchName, shouldPublish);
		} catch (IOException | GitAPIException e) {
			// Failures are only logged; the client gets false with status 200.
			logger.error("Error getting the GIT controller", e);
		}

		// Unlike the other boolean replies, no content-type header is set here.
		routingContext.response()
				.putHeader("content-length", "" + String.format("%b", switched).length())
				.setStatusCode(statusCode).end("" + switched);
	}

	/**
	 * Sends the refreshed branch list as JSON.
	 */
	public static void getBranches(RoutingContext routingContext) {
		Buffer response = Buffer.buffer();
		int statusCode = 200;
		try {
			response.appendBytes(ObjectMapper.getMapper().writeValueAsBytes(getController(routingContext).refreshBranches()));
		} catch (IOException | GitAPIException e) {
			// On failure the body stays empty, so the reply is 400 with a content-length of 0.
			statusCode = 400;
		}

		routingContext.response()
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + response.length())
				.setStatusCode(statusCode).end(response);
	}

	/**
	 * Merges the branch named in the body into the current branch; a false result or an exception
	 * gives 400, and every reply has an empty body.
	 */
	public static void mergeBranch(RoutingContext routingContext) {
		int statusCode = 200;
		try {
			String branchNameToMerge = routingContext.body().asString();

			GitController controller = getController(routingContext);
			if (!controller.mergeBranchIntoCurrent(controller.getCurrentBranch().getName(), branchNameToMerge)) statusCode = 400;
		} catch (IOException | GitAPIException e) {
			logger.error("Error getting the GIT controller", e);
			statusCode = 400;
		}
		routingContext.response().setStatusCode(statusCode).end();
	}

	/**
	 * Deletes a branch, replying 204 on success and 417 when deletion reports false or throws.
	 */
	public static void deleteBranch(RoutingContext routingContext) {
		int statusCode = 204;
		try {
			// The branch name arrives Base64 encoded in the path
			String branchToDelete = new String(Base64.decode(routingContext.pathParam("name")));
			GitController controller = getController(routingContext);
			if (!controller.deleteBranch(branchToDelete)) statusCode = 417;
		} catch (IOException | GitAPIException e) {
			statusCode = 417;
		}
		routingContext.response().setStatusCode(statusCode).end();
	}

	/**
	 * Sends a log message as JSON to the one open git websocket; when none is open, the message is
	 * dropped and only an error is logged.
	 */
	public static void sendLog(String logMessage, Status status) {
		if (Starter.gitSocket != null) {
			GitLogObject object = new GitLogObject(logMessage, status);
			Starter.gitSocket.writeTextMessage(Json.encode(object));
		} else {
			logger.error("Failed to send git logmessage to websocket.");
		}
	}

	public static void openLog(RoutingContext routingContext) {
		logger.trace("Request received to open a new websocket for gitlogs.");
		// Only one socket is kept; a second request returns here without being upgraded or
		// answered.
		if (Starter.gitSocket != null) {
			logger.trace("Websocket was already present. not adding a new one.");
			return;
		}

		routingContext.request().toWebSocket(ar -> {
			// A failed upgrade leaves gitSocket null, so a later request can try again.
			if (ar.succeeded()) {
				Starter.gitSocket = ar.result();
				// Clearing the shared field on close lets sendLog stop writing to a dead socket
				// and lets a new openLog replace it.
				Starter.gitSocket.closeHandler(closed -> {
					logger.debug("Removing git socket");
					Starter.gitSocket = null;
				});
			}
		});
	}
}
