/*
 * Wraps one local Git working copy through JGit and reports each step and failure through
 * GitRoutes.sendLog. Most failures become a false, zero, empty or null result instead of an
 * exception. The constructor finds the repository from a path, builds credentials from a
 * Base64-encoded password, applies proxy settings and caches the remote HEAD ref. Static helpers
 * test, clone or initialise a repository without an instance. Instance methods share the
 * repository, its Git wrapper, the credentials, the cached remote HEAD and the last fetch error.
 * The branch methods combine that cached HEAD with local and remote-tracking ref lists to flag,
 * create and prune branches.
 */
package josf.vcs.git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.action.Status;
import josf.proxy.ProxyController;
import josf.storage.workspace.ProjectSummaryController;
import josf.test.ProxySettings;
import josf.util.Logger;

import nl.sellavik.models.vcs.Branch;
import nl.sellavik.models.vcs.CommitLog;
import nl.sellavik.receivePorts.JosfSettingsRoutes;
import nl.sellavik.receivePorts.vcs.GitRoutes;

import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.SymbolicRef;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitController {
    /**
     * Remote name used for ls-remote, for the remote section written by init, for the tracking
     * config written by createBranch and for the prefix removed by stripBranchName.
     */
    private static final String defaultRemote = "origin";
    private static Logger logger = Logger.getLogger("GitController");
    /**
     * The repository and the git wrapper built over it in the constructor are shared by every
     * instance method; close() closes both, yet later calls keep using these same objects.
     */
    private Repository repository;
    private Git git;
    private CredentialsProvider credentialsProvider;
    private String alias;
    private String emailAddress;
    /**
     * Stays null when the constructor could not list the remote; getCurrentBranch and
     * getAllLocalBranches check for null before comparing its target name with full local names
     * such as refs/heads/main.
     */
    private Ref remoteHEAD;
    /**
     * Written only by __fetch: set to the caught exception on failure and cleared on success, so
     * hadRemoteError and getLastRemoteError describe the most recent fetch only.
     */
    private Exception lastException;

    /**
     * The password argument must be Base64 text; it is decoded before it reaches the credentials
     * provider, so plain text that is not valid Base64 makes the decoder throw.
     */
    public GitController(String localRepo, String alias, String emailAddress, String username, String password) throws IOException, GitAPIException {
        super();
        this.alias = alias;
        this.emailAddress = emailAddress;

        credentialsProvider = new UsernamePasswordCredentialsProvider(username, new String(Base64.getDecoder().decode(password)));
        // findGitDir searches localRepo and then its parent directories for a .git directory, so
        // localRepo may be any folder inside the working tree.
        repository = new FileRepositoryBuilder().findGitDir(new File(localRepo)).build();

        // Proxy settings are looked up by the repository path; any failure here is logged and
        // construction continues without them.
        try {
            ProxySettings proxySettings = JosfSettingsRoutes.getSettings(localRepo).securitySettings.proxySettings;
            configureProxy(proxySettings);
        } catch (Exception ignore){
            logger.warn(ignore);
            GitRoutes.sendLog("Failed to push commits. Failreason: " + ignore.getLocalizedMessage(), Status.ERROR);
        }

        // The Git wrapper is built over the repository opened above rather than opening a second
        // one.
        git = new Git(repository);
        // The remote HEAD is read once here and cached; later divergence and branch-flag code
        // relies on it, and only reset refreshes it. If the remote cannot be listed it stays null.
        Optional<Ref> head = getRemoteHEAD(git, getCredentialsProvider(), GitController.defaultRemote);
        head.ifPresent(ref -> remoteHEAD =  ref);
        close();
    }
    /**
     * Static so the static helpers, which have no instance, can apply the same proxy settings
     * before they open a connection; the isEnabledForGIT flag is passed straight to the
     * controller.
     */
    private static void configureProxy(ProxySettings proxySettings) {
        ProxyController controller = new ProxyController(proxySettings);
        controller.applyProxyForUri(proxySettings.isEnabledForGIT);
    }

    /**
     * Lists the remote's refs without fetching any objects, so a reachable URL with valid
     * credentials returns true and nothing is written to disk. The proxy is configured first; any
     * GitAPIException from the listing yields false.
     */
    public static boolean testRemote(String remoteUrl, String username, String password, ProxySettings proxySettings){
        configureProxy(proxySettings);

        try {
            GitRoutes.sendLog("Testing remote repository for availability.", Status.INFO);

            Git.lsRemoteRepository()
                    .setRemote(remoteUrl)
                    .setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, new String(Base64.getDecoder().decode(password))))
                    .call();
            return true;
        } catch (GitAPIException e) {
            GitRoutes.sendLog("Failed to test remote. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.error(e);
    }
        return false;
    }

    /**
     * Only checks that a .git directory is found at location or one of its parents; the repository
     * is not opened.
     */
    public static boolean hasVCS(String location) {
        return new FileRepositoryBuilder().findGitDir(new File(location)).getGitDir() != null ;
    }

    /**
     * A ref listing runs first, so a bad URL or bad credentials returns false before
     * cloneRepository creates anything in directory. The clone itself then runs with the same
     * decoded credentials.
     */
    public static boolean cloneRemoteRepo(String remoteUrl, File directory, String username, String password, ProxySettings proxySettings) {
        configureProxy(proxySettings);

        try {
            GitRoutes.sendLog("Start cloning remote repository.", Status.INFO);
            Git.lsRemoteRepository()
                    .setRemote(remoteUrl)
                    .setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, new String(Base64.getDecoder().decode(password))))
                    .call();
        } catch (GitAPIException e) {
            GitRoutes.sendLog("Failed to clone repository. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.error(e);
            return false;
        }

        // The Git returned by the clone is closed by try-with-resources; only the success of the
        // call matters here.
        try (Git unused = Git.cloneRepository()
                .setURI(remoteUrl)
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, new String(Base64.getDecoder().decode(password))))
                .setDirectory(directory)
                .call()) {
            GitRoutes.sendLog("Succesfully cloned repository", Status.INFO);
            return true;
        } catch (GitAPIException e) {
            GitRoutes.sendLog("Failed to clone repository. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.error(e);
            return false;
        }
    }

    public static boolean init(String remoteUrl, File directory) {
        try (Git git = Git.init().setDirectory(directory).call()) {
            StoredConfig config = git.getRepository().getConfig();
            config.setString(ConfigConstants.CONFIG_REMOTE_SECTION, GitController.defaultRemote, ConfigConstants.CONFIG_KEY_URL, remoteUrl);
            config.setString(ConfigConstants.CONFIG_REMOTE_SECTION, GitController.defaultRemote, "fetch", "+" + Constants.R_HEADS + "*:" + Constants.R_REMOTES + GitController.defaultRemote + "/*");
            // Without save() the remote settings would exist only in memory and be lost when
            // try-with-resources closes the repository.
            config.save();

            GitRoutes.sendLog("Succesfully initialized git repository.", Status.INFO);
            return true;
        } catch (GitAPIException | IOException e) {
            logger.error(e);
            GitRoutes.sendLog("Failed to initialize git repository failreason: " + e.getMessage(), Status.ERROR);
            return false;
        }
    }
    /**
     * Turns a full ref name into a short branch name by removing a remote-tracking prefix or a
     * local-heads prefix. For example refs/remotes/origin/feature and refs/heads/feature both give
     * feature, while HEAD or an already short name is returned unchanged.
     */
    public static String stripBranchName(String name) {
        if (name.startsWith(String.format("%s%s/", Constants.R_REMOTES, GitController.defaultRemote))) {
            return name.replaceAll(String.format("%s%s/", Constants.R_REMOTES, GitController.defaultRemote), "");
        } else if (name.startsWith(Constants.R_HEADS)) {
            return name.replaceAll(Constants.R_HEADS, "");
        } else {
            return name;
        }
    }

    /**
     * ls-remote returns every ref the remote advertises; only the one named exactly HEAD is kept.
     * findFirst keeps the stream's encounter order even on a parallel stream. The result is empty
     * when the listing fails or the remote advertises no HEAD.
     */
    private static Optional<Ref> getRemoteHEAD(Git git, CredentialsProvider credentialsProvider, String remote) {
        try {
            return git.lsRemote().setCredentialsProvider(credentialsProvider).setRemote(remote).call().parallelStream()
                    .filter(ref -> ref.getName().equals("HEAD")).findFirst();

        } catch (GitAPIException e) {
            GitController.logger.error("Error getting remote HEAD", e);
            return Optional.empty();
        }
    }

    private Git getGit() {
        return git;
    }

    private CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * Returns null instead of throwing when the status call fails; close() runs in finally on both
     * paths.
     */
    public org.eclipse.jgit.api.Status __status() {
        try {
            return getGit().status().call();
        } catch (GitAPIException e) {
            GitRoutes.sendLog("Error during retrieval of git status.", Status.ERROR);
            logger.error("Error during git status.", e);
            return null;
        } finally {
            close();
        }
    }

    /**
     * Discards all local commits and changes, moving to the commit the remote HEAD points at now;
     * nothing is reset when the remote HEAD cannot be listed.
     */
    public void __reset() {
        // try-with-resources closes the git field when the block ends, in addition to the close()
        // in finally.
        try (Git git = getGit()){
            // Fetching first updates the local objects, so the commit the remote HEAD names is
            // expected to exist locally for the hard reset. A failed fetch is only logged and does
            // not stop the reset.
            __fetch();
            Optional<Ref> head = getRemoteHEAD(git, getCredentialsProvider(), GitController.defaultRemote);
            if (!head.isPresent()) {
                GitRoutes.sendLog("Error during git reset: remote HEAD could not be retrieved.", Status.ERROR);
                return;
            }
            // Refreshes the cached ref so that later divergence counts and remote-head flags use
            // the commit just reset to.
            remoteHEAD = head.get();
            // Resets by the commit's hex id rather than by a branch name, so the result does not
            // depend on which local or tracking refs exist.
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(remoteHEAD.getObjectId().getName()).call();
            GitRoutes.sendLog("Succesfully resetted repository", Status.INFO);
        } catch (GitAPIException e) {
            logger.error("Error during git reset.", e);
            GitRoutes.sendLog("Error during git reset: " + e, Status.ERROR);
        } finally {
            close();
        }
    }

    /**
     * Fetches from the branch's configured remote. setRemoveDeletedRefs drops tracking refs whose
     * branches are gone from the remote, and setForceUpdate lets tracking refs move even when the
     * update is not a fast-forward.
     */
    public boolean __fetch() {
        try {
            getGit().fetch()
                    .setRemoveDeletedRefs(true)
                    .setForceUpdate(true)
                    .setCredentialsProvider(this.credentialsProvider)
                    .call();
            close();
            lastException = null;
            GitRoutes.sendLog("Successfully fetched repository", Status.INFO);
            return true;
        } catch (GitAPIException e) {
            lastException = e;
            GitRoutes.sendLog("Error during git fetch. Failreason: " +  e.getMessage(), Status.ERROR);
            logger.error("Error during git fetch.", e);
            return false;
        } catch (Exception e) {
            lastException = e;
            GitRoutes.sendLog("Error during git fetch. Failreason: " +  e.getMessage(), Status.ERROR);
            logger.error("Error during git fetch.", e);
            return false;
        }
    }
    /**
     * True only when the most recent __fetch failed; it is false before any fetch has run.
     */
    public boolean hadRemoteError(){
        return lastException != null;
    }
    public String getLastRemoteError() {
        if (lastException == null)
            return null;

        return lastException.getMessage();
    }

    /**
     * Pushes with JGit's defaults and the stored credentials, then checks every ref update in
     * every result. Any status other than OK, including UP_TO_DATE, counts as an error. For
     * example, one OK update plus one REJECTED_NONFASTFORWARD update returns false. A
     * GitAPIException is printed to standard error and also returns false.
     */
    public boolean __push() {
        try {
            Iterable<PushResult> results = getGit().push().setCredentialsProvider(this.credentialsProvider).call();
            // An AtomicBoolean is used because the lambda below cannot assign a local variable.
            AtomicBoolean hasError = new AtomicBoolean(false);


            for (PushResult result : results) {
                result.getRemoteUpdates().forEach(remoteUpdate -> {
                    RemoteRefUpdate.Status status = remoteUpdate.getStatus();

                    GitRoutes.sendLog("Reference: " + remoteUpdate.getRemoteName() + " Status: " + status, Status.INFO);

                    if (status != RemoteRefUpdate.Status.OK) {
                        hasError.set(true);
                        GitRoutes.sendLog("Error pushing reference: " + remoteUpdate.getRemoteName() + " Status: " + status + " Message: " + remoteUpdate.getMessage(), Status.ERROR);
                        GitRoutes.sendLog(result.getMessages(),Status.ERROR);
                    }
                });
            }

            if (!hasError.get()){
                GitRoutes.sendLog("Push successful.", Status.INFO);
                return true;
            }

            GitRoutes.sendLog("Push failed due to errors.", Status.ERROR);
            return false;

        } catch (GitAPIException e) {
            System.err.println("Exception occurred during push: " + e.getMessage());
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Uncommitted work is stashed first so pull runs on a clean tree, then reapplied in finally
     * whether or not the pull succeeded. The stash entry is dropped only after it was reapplied;
     * otherwise it stays in the stash list.
     */
    public boolean __pull() {
        // Stays null when stashCreate finds no local changes to stash, which skips the whole
        // restore step in finally.
        ObjectId stashId = null;
        try {
            stashId = git.stashCreate().call();
            // Pulls with the configured upstream of the current branch; the boolean unboxed from
            // isSuccessful is returned, so a pull that ran but did not succeed still logs the
            // success message.
            Boolean pull = getGit().pull().setCredentialsProvider(this.credentialsProvider).call().isSuccessful();
            GitRoutes.sendLog("Succesfully pulled from remote repository", Status.INFO);
            return pull;

        } catch (GitAPIException e) {
            GitRoutes.sendLog("Failed to pull commits. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.error(e);
            return false;
        }

        finally {
            if (stashId != null){
                try {
                    git.stashApply().setStashRef(stashId.name()).call();
                    // stashDrop takes a position in the stash list, not an id, so the id of the
                    // stash created above is first turned into its index.
                    git.stashDrop().setStashRef(findStashIndex(stashId, getGit().stashList().call())).call();
                } catch (Exception e) {
                    GitRoutes.sendLog("Failed to return stash with stashId " + stashId + ": " + e.getLocalizedMessage(), Status.ERROR);
                    logger.error(e);
                }
            }

            close();
        }
    }

    /**
     * Gives the position of the commit with this id in the order the stash list is iterated, for
     * use as a stash index. For example, stashes [A, B, C] and id B give 1; an id not in the list
     * gives -1.
     */
    int findStashIndex(ObjectId id, Collection<RevCommit> stashes) {
        int i = 0;
        for (RevCommit commit: stashes) {
            if (commit.getId().equals(id))
                return i;
            i++;
        }

        // Not found
        return -1;
    }


    /**
     * Moves the branch back one commit while keeping the index and working tree, so the last
     * commit's changes become staged again. Nothing is fetched or pushed here.
     */
    public boolean __softReset(){
        try {
            getGit().reset().setMode(ResetCommand.ResetType.SOFT).setRef("HEAD~1").call();
            GitRoutes.sendLog("Undo complete. Your changes are still awaiting to be pushed.", Status.WARNING);

            return true;
        } catch (GitAPIException e) {
            GitRoutes.sendLog("Error during soft reset: " + e.getMessage(), Status.ERROR);
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Stages each changed path on its own; a failure on one path is logged, marks the result false
     * and the remaining paths are still tried.
     */
    public boolean addAllFiles() {
        final AtomicBoolean success = new AtomicBoolean(true);

        // Runs before the status scan, so any files the summary update writes show up in the
        // changed-file list below.
        new ProjectSummaryController(repository.getDirectory()).updateSummary();

        changedFiles().forEach(filePath -> {
            try {
                getGit().add().addFilepattern(filePath).call();
                GitRoutes.sendLog("Added " + filePath + "to staged files.", Status.INFO);
            } catch (Exception e) {
                GitRoutes.sendLog("Failed to push commits. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
                logger.error(e);
                success.set(false);
            }
        });
        close();
        return success.get();
    }

    /**
     * Builds the union of all status categories; the HashSet removes a path that appears in more
     * than one category, and the returned order is not defined.
     */
    private List<String> changedFiles() {
        HashSet<String> files = new HashSet<>();
        org.eclipse.jgit.api.Status status = __status();
        status.getAdded().forEach(files::add);
        status.getUntracked().forEach(files::add);
        status.getModified().forEach(files::add);
        status.getChanged().forEach(files::add);
        status.getConflicting().forEach(files::add);
        status.getRemoved().forEach(files::add);
        status.getMissing().forEach(files::add);

        return Arrays.asList(files.toArray(new String[0]));
    }

    /**
     * Uses a message generated from the current status; see createCommitMessage.
     */
    public boolean commit() {
        return commit(createCommitMessage());
    }

    /**
     * Commits only when the repository state allows it; in JGit an unresolved MERGING state does
     * not allow it, and then false is returned without a commit. setAll stages modified and
     * deleted tracked files, setAllowEmpty lets the commit succeed with no changes, and alias and
     * email are used as both author and committer.
     */
    public boolean commit(String message) {
        boolean isSuccessful;
        if (repository.getRepositoryState().canCommit()) {
            logger.info("Commit: " + message);
            try {
                getGit().commit().setMessage(message).setAuthor(alias, emailAddress).setCommitter(alias, emailAddress).setAll(true).setAllowEmpty(true).call();
                isSuccessful = true;
                GitRoutes.sendLog("Committed: " + message, Status.INFO);
            } catch (GitAPIException e) {
                GitRoutes.sendLog("Failed to commit. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
                isSuccessful = false;
            }
        }
        else{
            isSuccessful = false;
        }
        close();
        return isSuccessful;
    }

    /**
     * Only acts while a merge is detected; it then stages, commits with a prefixed message and
     * pushes, and ignores each step's result. Returns this so further calls can be chained.
     */
    public GitController syncWhileMerging(String commitMessage) throws GitControllerException {
        if (isMerging()) {
            addAllFiles();
            commit("Conflict resolving: \r\n\r\n" + commitMessage);
            __push();
        }
        close();
        return this;
    }

    /**
     * Lists each path from the status under Added, Changed or Deleted and puts a count header in
     * front. Conflicting paths are not listed. For example, one untracked a.txt and one modified
     * b.txt give "Changed 2 file(s):", a blank line, "Added: a.txt" and "Changed: b.txt", each
     * line ending in the platform separator.
     */
    public String createCommitMessage() {
        StringBuilder message = new StringBuilder();
        org.eclipse.jgit.api.Status status = __status();
        // AtomicInteger and StringBuilder are used because the counting lambdas cannot reassign
        // locals.
        AtomicInteger changedFiles = new AtomicInteger(0);

        status.getAdded().forEach(fileName -> {
            changedFiles.getAndIncrement();
            message.append(String.format("Added: %s%n", fileName)) ;
        });

        status.getUntracked().forEach(fileName -> {
            changedFiles.getAndIncrement();
            message.append(String.format("Added: %s%n", fileName)) ;
        });

        status.getModified().forEach(fileName -> {
            changedFiles.getAndIncrement();
            message.append(String.format("Changed: %s%n", fileName));
        });

        status.getChanged().forEach(fileName -> {
            changedFiles.getAndIncrement();
            message.append(String.format("Changed: %s%n", fileName));
        });

        status.getMissing().forEach(fileName -> {
            changedFiles.getAndIncrement();
            message.append(String.format("Deleted: %s%n", fileName));
        });

        status.getRemoved().forEach(fileName -> {
            changedFiles.getAndIncrement();
            message.append(String.format("Deleted: %s%n", fileName));
        });

        // The header is inserted at index 0 after all paths have been counted, because the total
        // is known only then.
        message.insert(0, String.format("Changed %s file(s):%n%n", changedFiles.get()));
        return message.toString();
    }

    /**
     * The lowercase prefix test matches both MERGING and MERGING_RESOLVED repository states; the
     * second clause also counts files that getConflictingFiles reports, including those found only
     * by the conflict-marker scan.
     */
    public boolean isMerging() {
        boolean isMerging = repository.getRepositoryState().name().toLowerCase().startsWith("merging") || getConflictingFiles().size() > 0;
        close();
        return isMerging;
    }

    /**
     * Clears the stored merge message and merge heads, then hard-resets to HEAD, which discards
     * uncommitted work. The returned value is isMerging(), so true means a merge is still detected
     * after the abort.
     */
    public boolean abortMerge() throws IOException, GitAPIException {
        GitRoutes.sendLog("Aborting merge", Status.INFO);
        repository.writeMergeCommitMsg(null);
        repository.writeMergeHeads(null);
        Git.wrap(repository).reset().setMode(ResetCommand.ResetType.HARD).call();
        return isMerging();
    }

    /**
     * Collects paths that JGit reports with a conflict stage state, then adds paths whose contents
     * still hold all three conflict markers. The set keeps each path once, and a status failure in
     * the first step is logged while the marker scan still runs.
     */
    public List<String> getConflictingFiles() {
        GitRoutes.sendLog("Retrieving conflicting files.", Status.INFO);
        Set<String> conflictingFiles = new HashSet<>();

        try {
            getGit().status().call().getConflictingStageState().forEach((filePath, state) -> {
                    conflictingFiles.add(filePath);
            });
        } catch (GitAPIException e) {
            GitRoutes.sendLog("Failed to get conflicting files. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.error(e);
        }

        // Also treat files that still contain conflict markers as conflicting.
        this.__status().getUncommittedChanges().forEach(modifiedFilePath -> {
            // getDirectory() is the .git directory, so its parent is the working-tree root that
            // status paths are relative to.
            Path filePath = Paths.get(repository.getDirectory().getParent(), modifiedFilePath);
            // Deleted paths also appear among uncommitted changes; the exists check skips them
            // before reading.
            if (filePath.toFile().exists()) {
                try {
                    // Lines are joined without separators; the marker checks only test for
                    // substrings, so line breaks do not matter.
                    String raw = String.join("", Files.readAllLines(filePath));
                    if (raw.contains("<<<<<<< HEAD") && raw.contains("=======") && raw.contains(">>>>>>>")) {
                        conflictingFiles.add(modifiedFilePath);
                    }
                } catch (IOException e) {
                    GitRoutes.sendLog("Failed to get conflicting files. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
                    logger.error(e);
                }
            }
        });
        close();
        return new ArrayList<>(conflictingFiles);
    }

    /**
     * Uses the full name of the checked-out branch, for example refs/heads/main; an IOException
     * while reading it gives 0.
     */
    public int getCommitCountAhead() {
        try {
            String branchName = repository.getFullBranch();
            return getCommitCountAhead(branchName);
        } catch (IOException e) { return 0; } finally { close(); }
    }

    /**
     * Fetches first so the count compares against the latest remote state, although a failed fetch
     * does not stop it. BranchTrackingStatus is null when the branch has no upstream in its
     * config, which gives 0. For example, 3 local commits after the merge base give an ahead count
     * of 3.
     */
    public int getCommitCountAhead(String branchName) {
        try {
            __fetch();
            BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(repository, branchName);
            if (trackingStatus == null) return 0;

            return trackingStatus.getAheadCount();
        } catch (IOException exeption) {
            GitRoutes.sendLog("Failed to get commit count ahead. Failreason: " +  exeption.getLocalizedMessage(), Status.ERROR);
            logger.error(exeption);
            return 0;
        } finally {
            close();
        }
    }

    /**
     * Same lookup as getCommitCountAhead but reports the count the other way.
     */
    public int getCommitCountBehind() {
        try {
            String branchName = repository.getFullBranch();
            return getCommitCountBehind(branchName);
        } catch (IOException e) { return 0; } finally { close(); }
    }

    /**
     * Returns the number of upstream commits not in the local branch, after a fetch; no upstream
     * or an IOException gives 0.
     */
    public int getCommitCountBehind(String branchName) {
        try {
            __fetch();
            BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(repository, branchName);
            if (trackingStatus == null) return 0;

            return trackingStatus.getBehindCount();
        } catch (IOException exception) {
            GitRoutes.sendLog("Failed to get commit count behind. Failreason: " +  exception.getLocalizedMessage(), Status.ERROR);
            logger.error(exception);
            return 0;
        } finally {
            close();
        }
    }

    /**
     * ALL mode returns full names of both local and remote-tracking branches, for example
     * refs/heads/main and refs/remotes/origin/main; a failure gives an empty list.
     */
    public List<String> getBranchNames() {
        try {
            GitRoutes.sendLog("Retrieving branchlist.", Status.INFO);
            List<Ref> branchCall = getGit().branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
            return branchCall.stream().map(Ref::getName).collect(Collectors.toList());
        } catch (GitAPIException gitError) {
            GitRoutes.sendLog("Failed to retrieve branchlist. Failreason: " + gitError.getLocalizedMessage(), Status.ERROR);
            return Collections.emptyList();
        } finally { close(); }
    }

    /**
     * Untracked paths are not part of JGit's uncommitted changes, so the two sizes do not overlap.
     * For example, 2 untracked files and 1 modified file give 3. Each __status call closes the
     * repository.
     */
    public int getUncommittedCount() {
        return __status().getUntracked().size() + __status().getUncommittedChanges().size();
    }

    /**
     * Resolves the short name of the current branch and walks back from its tip over every
     * reachable commit. Exceptions propagate to the caller here, unlike most methods in this
     * class.
     */
    public List<CommitLog> getLog() throws GitAPIException, IOException {
        ObjectId currentBranchId = repository.resolve(repository.getBranch());
        List<CommitLog> commitLogs = new ArrayList<>();
        getGit().log().add(currentBranchId).call().forEach(commit -> commitLogs.add(new CommitLog(commit)));
        close();
        return commitLogs;
    }

    /**
     * The name is the full ref. The remote-head flag is set only when a remote HEAD was cached,
     * and has-remote-branch compares short names with the remote-tracking list. Returns null on
     * failure.
     */
    public Branch getCurrentBranch() {
        try {
            Branch current = new Branch();
            current.setName(repository.getFullBranch());
            current.setActive(true);

            if (remoteHEAD != null) {
                current.setRemoteHead(remoteHEAD.getTarget().getName().equals(current.getName()));
            }

           List<Ref> remotes = getGit().branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call();
            current.setHasRemoteBranch(isConnectedToRemote(current, remotes));
            GitRoutes.sendLog("Retrieved current branch: " + current.getName(), Status.INFO);

            return current;
        } catch (IOException | GitAPIException e) {
            GitRoutes.sendLog("Failed to push commits. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            return null;
        }
        finally {
            close();
        }
    }

    /**
     * branchList without a mode lists only local branches. The parallel stream may map branches
     * concurrently, but collect keeps the list order. Each branch gets its own RevWalk for reading
     * its tip commit, and the last commit stays unset when that read fails.
     */
    public List<Branch> getAllLocalBranches() {
        try {
            Stream<Branch> branchStream = getGit().branchList().call().parallelStream()
                    .map(branch -> {
                        Branch localBranch = new Branch();
                        localBranch.setName(branch.getName());
                        try {
                            localBranch.setActive(branch.getName().equals(repository.getFullBranch()));
                        } catch (IOException e1) {
                            GitRoutes.sendLog("Failed to get local branches. Failreason: " + e1.getLocalizedMessage(), Status.ERROR);
                            localBranch.setActive(false);
                        }

                        localBranch.setRemoteHead(remoteHEAD != null && remoteHEAD.getTarget().getName().equals(branch.getName()));
                        try (RevWalk walk = new RevWalk(git.getRepository())) {
                            localBranch.setLastCommit(new CommitLog(walk.parseCommit(branch.getObjectId())));
                        } catch (IOException e1) {
                            GitRoutes.sendLog("Failed to push commits. Failreason: " + e1.getLocalizedMessage(), Status.ERROR);
                            logger.error(e1);
                        }
                        return localBranch;
                    });

            return branchStream.collect(Collectors.toList());
        } catch (GitAPIException e) {
            return Collections.emptyList();
        } finally {
            close();
        }
    }

    /**
     * Starts the new branch at origin's branch of the same name when that tracking ref exists,
     * otherwise at HEAD. For example, feature with refs/remotes/origin/feature present starts
     * there.
     */
    public boolean createBranch(String branchName) {
        try {
            GitRoutes.sendLog("Creating new branch " + branchName, Status.INFO);
            String remoteBranchRef = Constants.R_REMOTES + GitController.defaultRemote + "/" + branchName;
            getGit().branchCreate().setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM).setName(branchName)
                    .setStartPoint(repository.exactRef(remoteBranchRef) != null ? remoteBranchRef : Constants.HEAD).call();
        } catch (GitAPIException | IOException e) {
            GitRoutes.sendLog("Failed to create branch. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.debug(e);
        }

        // The tracking config is written whether or not creation threw, setting the remote to
        // origin and the merge target to refs/heads/<name> so that BranchTrackingStatus finds an
        // upstream. Only a failed save returns false.
        StoredConfig config = this.git.getRepository().getConfig();
        config.setString(ConfigConstants.CONFIG_BRANCH_SECTION, branchName, ConfigConstants.CONFIG_KEY_REMOTE, GitController.defaultRemote);
        config.setString(ConfigConstants.CONFIG_BRANCH_SECTION, branchName, ConfigConstants.CONFIG_KEY_MERGE, Constants.R_HEADS + branchName);
        try {
            config.save();
            GitRoutes.sendLog("Succesfully created branch: " + branchName, Status.INFO);
        } catch (IOException e) {
            return false;
        }

        close();

        return true;
    }

    /**
     * Switches to an existing local branch; when shouldPublish is set the branch is pushed
     * afterwards and the push result is ignored.
     */
    public boolean checkoutBranch(String branchName, boolean shouldPublish) {
        try {
            GitRoutes.sendLog("Checking out branch: " + branchName, Status.INFO);

            getGit().checkout().setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM).setName(branchName).call();
            if (shouldPublish)
                this.__push();

            GitRoutes.sendLog("Succesfully checked out to branch: " + branchName, Status.INFO);

            return true;
        } catch (GitAPIException e) {
            GitRoutes.sendLog("Failed to checkout to branch: " + branchName + ". Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.error(e);
            return false;
        } finally {
            close();
        }
    }

    /**
     * currentBranch is used only in messages; the merge always goes into whatever branch is
     * checked out. A conflict gives an unsuccessful status and false, and leaves the repository in
     * a merging state for isMerging, syncWhileMerging or abortMerge.
     */
    public boolean mergeBranchIntoCurrent(String currentBranch, String branchToMerge) {
        String mergeMessage = String.format("Merge `%s` into `%s`", stripBranchName(branchToMerge), stripBranchName(currentBranch));
        GitRoutes.sendLog(mergeMessage, Status.INFO);
        try {
            // Try to automatically merge changes.
            ObjectId mergeBase = repository.resolve(branchToMerge);
            // setCommit(false) together with NO_FF stops before committing, so the commit below
            // can write the merge commit with the custom message.
            MergeResult mergeResult = getGit().merge().include(mergeBase).setCommit(false).setFastForward(MergeCommand.FastForwardMode.NO_FF).call();
            if (!mergeResult.getMergeStatus().isSuccessful()) {
                GitRoutes.sendLog("Failed to merge branches. Merge status: " + mergeResult.getMergeStatus(), Status.ERROR);
                return false;
            }

            // Commit locally to merge final commit to branch
            boolean success = this.commit(mergeMessage);

            String message = String.format("Succesfully merged %s into %s", branchToMerge, currentBranch);
            GitRoutes.sendLog(message, Status.INFO);

            return  success;

        } catch (GitAPIException | IOException e) {
            GitRoutes.sendLog("Failed to merge branches. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.error(e);
            return false;
        } finally {
            close();
        }
    }

    /**
     * Deletes both the local branch and the branch of the same name on origin.
     */
    public boolean deleteBranch(String branchToDelete) {
        return deleteBranch(branchToDelete, true);
    }

    public boolean deleteBranch(String branchToDelete, boolean deleteRemote) {
        try {
            // Force deletion removes the branch even when its commits are not merged anywhere.
            getGit().branchDelete().setBranchNames(branchToDelete).setForce(true).call();

            if (deleteRemote) {
                // A ref spec with no source and a destination pushes a deletion of that ref on the
                // remote, which is the same as pushing :<name>.
                RefSpec refSpec = new RefSpec()
                        .setSource(null)
                        .setDestination(branchToDelete);
                git.push()
                        .setCredentialsProvider(this.getCredentialsProvider())
                        .setRefSpecs(refSpec)
                        .setRemote(GitController.defaultRemote)
                        .call();
            }

            GitRoutes.sendLog("Succesfully deleted branch: " + branchToDelete, Status.INFO);
            return true;
        } catch (GitAPIException e) {
            GitRoutes.sendLog("Failed to push commits. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.error(e);
            return false;
        } finally {
            close();
        }
    }

    /**
     * Lists local branches first, then creates a local branch for each remote-tracking branch
     * without a local match. Each branch in the first list is then given its remote flag and its
     * divergence from the remote HEAD. Branches created during this call are not in the returned
     * list.
     */
    public List<Branch> refreshBranches(){
        GitRoutes.sendLog("Refreshing all branches.", Status.INFO);
        List<Branch> localBranches = getAllLocalBranches();

        try {
            Branch currentBranch = getCurrentBranch();
            List<Ref> remoteBranches = getGit().branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call();

            // Create a local branch for every new remote branch
            remoteBranches.forEach(remoteBranch -> {
                // SymbolicRef entries such as refs/remotes/origin/HEAD are skipped so no local
                // branch named HEAD is created.
                if (localBranches.stream().noneMatch(b -> stripBranchName(b.getName()).equals(stripBranchName(remoteBranch.getName()))) && !(remoteBranch instanceof SymbolicRef)) {
                    this.createBranch(stripBranchName(remoteBranch.getName()));
                }
            });

            localBranches.stream().forEach(localBranch -> {
                try {
                    localBranch.setHasRemoteBranch(isConnectedToRemote(localBranch, remoteBranches));

                    // Get the commits ahead/ behind for each specific branch.
                    int[] counts = getDivergenceOfRemoteHead(repository.exactRef(localBranch.getName()));
                    localBranch.setCountAhead(counts[0]);
                    localBranch.setCountBehind(counts[1]);

                    // A branch that is not current, not the remote HEAD's target and has no remote
                    // counterpart is force-deleted locally when it has 0 commits ahead of the
                    // remote HEAD. For example, refs/heads/old with no origin/old and 0 ahead is
                    // deleted; with 2 ahead it is kept.
                    if (!localBranch.getName().equals(currentBranch.getName()) && !localBranch.isRemoteHead() && !localBranch.isHasRemoteBranch()) {
                        if (localBranch.getCountAhead() == 0)
                            deleteBranch(localBranch.getName(), false);
                        else
                            System.out.println("HAS LOCAL STAGED CHANGES" + localBranch.getName());
                    }
                } catch (Exception e1) {
                    GitRoutes.sendLog("Failed to refresh local branches. Failreason: " + e1.getLocalizedMessage(), Status.ERROR);
                }
            });
        } catch (GitAPIException e) {
            GitRoutes.sendLog("Failed to refresh local branches. Failreason: " + e.getLocalizedMessage(), Status.ERROR);
            logger.error("Error during branch refreshing.", e);
            return localBranches;
        }
        finally { close(); }

        return localBranches;
    }

    /**
     * Returns {ahead, behind} of a local ref against the cached remote HEAD commit, which must be
     * present locally. For example, 2 local and 3 remote commits on top of their merge base give
     * {2, 3}.
     */
    private int[] getDivergenceOfRemoteHead(Ref local) throws IOException, GitAPIException {
        int[] returnValues = new int[2];

        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit localCommit = walk.parseCommit(local.getObjectId());
            RevCommit trackingCommit = walk.parseCommit(remoteHEAD.getObjectId());

            // With the MERGE_BASE filter and both tips marked as starts, the first commit the walk
            // returns is a common ancestor of the two tips.
            walk.setRevFilter(RevFilter.MERGE_BASE);
            walk.markStart(localCommit);
            walk.markStart(trackingCommit);

            RevCommit mergeBase = walk.next();
            // The walk must be reset, and the filter returned to ALL, before it can be reused for
            // counting.
            walk.reset();
            walk.setRevFilter(RevFilter.ALL);

            // count walks from the tip down to the merge base without counting the base itself.
            returnValues[0] = RevWalkUtils.count(walk, localCommit, mergeBase);
            returnValues[1] = RevWalkUtils.count(walk, trackingCommit, mergeBase );
        } finally {
            close();
        }

        return returnValues;
    }

    /**
     * Matches by short name, so refs/heads/feature matches refs/remotes/origin/feature because
     * both strip to feature.
     */
    private boolean isConnectedToRemote(Branch localBranch, List<Ref> remoteBranches) {
        return remoteBranches.stream().anyMatch(remote -> stripBranchName(remote.getName()).equals(stripBranchName(localBranch.getName())));
    }

    /**
     * Closes the Git wrapper and then the repository; most methods call this at the end, while the
     * fields stay in use for later calls.
     */
    private void close(){
        getGit().close();
        repository.close();
    }
}
