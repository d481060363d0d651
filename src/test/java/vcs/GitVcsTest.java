package vcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.TestServer;

/**
 * Version control of a project through the started server. Each test makes its own bare remote
 * (a file URL on this machine) seeded with one commit, and its own projects.
 */
class GitVcsTest {

    /**
     * Passwords go to the API Base64-encoded, in project settings and connection checks alike.
     */
    private static final String PASSWORD = Base64.getEncoder().encodeToString("pw".getBytes());
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = TestServer.start();
    }

    @Test
    void initTestsConnectionAndReportsAWrongAddress() throws Exception {
        Path remote = seededRemote("init");
        Path location = TestServer.home().resolve("josf-projects/plain");
        String id = new JsonObject(call("POST", "/api/workspace/project", null,
                new JsonObject().put("name", "plain").put("location", location.toString()).encode()).body()).getString("id");
        assertEquals(204, call("PUT", "/api/workspace/project", null, new JsonObject().put("id", id).put("name", "plain")
                .put("location", location.toString()).put("versionControlSettings", settings("Ann", remote)).encode()).statusCode());
        // Saving version control settings alone does not make the project a repository; only init
        // does.
        assertEquals("false", call("GET", "/api/vcs/git/hasVCS", id, null).body());

        JsonObject connection = new JsonObject().put("username", "u").put("password", PASSWORD).put("proxySettings", new JsonObject());
        // The same object is reused; put replaces repoUrl, so the second check asks only about the
        // missing "none.git".
        assertEquals("true", call("POST", "/api/vcs/git/test-repo-connection", null, connection.put("repoUrl", remote.toUri().toString()).encode()).body());
        assertEquals("false", call("POST", "/api/vcs/git/test-repo-connection", null, connection.put("repoUrl", remote.resolveSibling("none.git").toUri().toString()).encode()).body());

        // Init also checks out the remote's revision, which brings README.md with "seed".
        assertEquals("true", call("POST", "/api/vcs/git/init", id, settings("Ann", remote).encode()).body());
        assertEquals("true", call("GET", "/api/vcs/git/hasVCS", id, null).body());
        assertEquals("seed", Files.readString(location.resolve("README.md")), "init resets the project to the remote's revision");
        JsonObject credentials = new JsonObject().put("username", "u").put("password", PASSWORD);
        assertEquals("true", call("POST", "/api/vcs/git/test-credentials", id, credentials.encode()).body());
        JsonObject state = new JsonObject(call("GET", "/api/vcs/git", id, null).body());
        assertTrue(state.getBoolean("remoteAvailable"));
        assertNull(state.getString("remoteError"));

        // The remote address no longer leads to a repository.
        Files.move(remote, remote.resolveSibling("moved.git"));
        // Once the remote is moved away, the state names origin as invalid and the credential
        // check fails as well.
        state = new JsonObject(call("GET", "/api/vcs/git", id, null).body());
        assertFalse(state.getBoolean("remoteAvailable"));
        assertEquals("Invalid remote: origin", state.getString("remoteError"));
        assertEquals("false", call("POST", "/api/vcs/git/test-credentials", id, credentials.encode()).body());
    }

    @Test
    void commitPushFetchPullSoftResetAndLog() throws Exception {
        // The listener adds from the WebSocket's thread while the test reads, hence a thread-safe
        // list.
        List<String> log = new CopyOnWriteArrayList<>();
        // The socket is opened before any git action so log messages from the whole test are
        // received.
        WebSocket socket = CLIENT.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/api/vcs/git/openLog"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        log.add(data.toString());
                        // Asks for the next message; without it no further text reaches the
                        // listener.
                        webSocket.request(1);
                        return null;
                    }
                }).join();
        Path remote = seededRemote("sync");
        String a = clone("syncA", "Ann", remote);
        Path aDir = TestServer.home().resolve("josf-projects/syncA");

        Files.writeString(aDir.resolve("t.json"), "{\"v\":1}");
        JsonObject state = new JsonObject(call("GET", "/api/vcs/git", a, null).body());
        assertTrue(state.getString("changeMessage").contains("Added: t.json"), state.encode());
        assertTrue(state.getInteger("uncommittedChanges") >= 1);
        // PATCH commits with the body as message; until the POST pushes it, the state counts it
        // under stagedChanges.
        assertEquals(200, call("PATCH", "/api/vcs/git", a, "add t").statusCode());
        state = new JsonObject(call("GET", "/api/vcs/git", a, null).body());
        assertEquals(1, state.getInteger("stagedChanges"));
        assertEquals(0, state.getInteger("uncommittedChanges"));
        assertEquals("true", call("POST", "/api/vcs/git", a, null).body());
        assertEquals("add t", headMessage(remote, "refs/heads/master"));

        String b = clone("syncB", "Bob", remote);
        Path bDir = TestServer.home().resolve("josf-projects/syncB");
        Files.writeString(aDir.resolve("t.json"), "{\"v\":2}");
        call("PATCH", "/api/vcs/git", a, "change t");
        call("POST", "/api/vcs/git", a, null);
        // b was cloned before a's second push, so b is one commit behind.
        assertEquals(1, new JsonObject(call("GET", "/api/vcs/git", b, null).body()).getInteger("remoteChanges"));
        // PUT pulls; the body tells whether a merge was left open.
        assertEquals("{\"merging\":false}", call("PUT", "/api/vcs/git", b, null).body());
        assertEquals("{\"v\":2}", Files.readString(bDir.resolve("t.json")));
        JsonArray commits = new JsonArray(call("GET", "/api/vcs/git/log", b, null).body());
        assertEquals("change t", commits.getJsonObject(0).getString("title"));
        // The author is the alias from a's settings.
        assertEquals("Ann", commits.getJsonObject(0).getString("authorName"));

        Files.writeString(bDir.resolve("t.json"), "{\"v\":3}");
        // Committed locally only, never pushed.
        call("PATCH", "/api/vcs/git", b, "local only");
        assertEquals("local only", new JsonArray(call("GET", "/api/vcs/git/log", b, null).body()).getJsonObject(0).getString("title"));
        // The soft reset drops the last commit but keeps its change in the working tree.
        assertEquals("true", call("GET", "/api/vcs/git/softReset", b, null).body());
        assertEquals("change t", new JsonArray(call("GET", "/api/vcs/git/log", b, null).body()).getJsonObject(0).getString("title"));
        assertEquals("{\"v\":3}", Files.readString(bDir.resolve("t.json")), "a soft reset keeps the change");
        assertTrue(new JsonObject(call("GET", "/api/vcs/git", b, null).body()).getString("changeMessage").contains("Changed: t.json"));
        // a pull that cannot reach the remote gives back the uncommitted work it stashed
        Files.move(remote, remote.resolveSibling("moved.git"));
        // The remote is gone, so this pull fails; the file must still hold v3.
        call("PUT", "/api/vcs/git", b, null);
        assertEquals("{\"v\":3}", Files.readString(bDir.resolve("t.json")));

        // Log messages arrive asynchronously: poll every 50 ms for up to 10_000 ms for the last
        // expected entry, then let the assertions below report the log.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!log.toString().contains("Committed: local only") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Each log entry is JSON with a message and a status.
        assertTrue(log.stream().anyMatch(line -> new JsonObject(line).getString("message").equals("Committed: add t")
                && new JsonObject(line).getString("status").equals("INFO")), log.toString());
        assertTrue(log.toString().contains("Push successful."), log.toString());
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    void branchesListCreateSwitchMergeDelete() throws Exception {
        Path remote = seededRemote("branches");
        String a = clone("branchA", "Ann", remote);
        Path aDir = TestServer.home().resolve("josf-projects/branchA");
        call("PATCH", "/api/vcs/git", a, "project files");
        call("POST", "/api/vcs/git", a, null);

        // Creating a branch also makes it active and publishes it to the remote.
        assertEquals("true", call("POST", "/api/vcs/git/branch", a, "feature").body());
        assertTrue(resolves(remote, "refs/heads/feature"), "a new branch is published");
        Files.writeString(aDir.resolve("f.json"), "{}");
        call("PATCH", "/api/vcs/git", a, "on feature");
        assertEquals("true", call("POST", "/api/vcs/git", a, null).body());

        JsonArray branches = new JsonArray(call("GET", "/api/vcs/git/branch", a, null).body());
        JsonObject feature = branch(branches, "refs/heads/feature");
        JsonObject master = branch(branches, "refs/heads/master");
        assertTrue(feature.getBoolean("active"));
        assertTrue(feature.getBoolean("hasRemoteBranch"));
        // Although "on feature" was pushed, countAhead is 1.
        assertEquals(1, feature.getInteger("countAhead"));
        assertEquals(0, feature.getInteger("countBehind"));
        assertEquals("on feature", feature.getJsonObject("lastCommit").getString("title"));
        assertFalse(master.getBoolean("active"));
        assertTrue(master.getBoolean("remoteHead"));

        // The full ref name of an existing branch switches to it; f.json exists only on feature,
        // so it disappears.
        assertEquals("true", call("POST", "/api/vcs/git/branch", a, "refs/heads/master").body());
        assertFalse(Files.exists(aDir.resolve("f.json")));
        // PUT merges the named branch into the active one, with a "Merge `x` into `y`" title.
        assertEquals(200, call("PUT", "/api/vcs/git/branch", a, "refs/heads/feature").statusCode());
        assertEquals("Merge `feature` into `master`",
                new JsonArray(call("GET", "/api/vcs/git/log", a, null).body()).getJsonObject(0).getString("title"));
        assertTrue(Files.exists(aDir.resolve("f.json")));

        // The ref goes Base64-encoded in the path, since its slashes would otherwise be path
        // separators.
        String name = Base64.getEncoder().encodeToString("refs/heads/feature".getBytes());
        // Deleting the branch removes it from the remote as well.
        assertEquals(204, call("DELETE", "/api/vcs/git/branch/" + name, a, null).statusCode());
        assertFalse(resolves(remote, "refs/heads/feature"));
        branches = new JsonArray(call("GET", "/api/vcs/git/branch", a, null).body());
        assertEquals(1, branches.size(), branches.encode());
        assertEquals("refs/heads/master", branches.getJsonObject(0).getString("name"));
    }

    @Test
    void conflictsAreListedResolvedOrStopped() throws Exception {
        Path remote = seededRemote("conflicts");
        String a = clone("conflictA", "Ann", remote);
        Path aDir = TestServer.home().resolve("josf-projects/conflictA");
        // a pushes a common base of f.json before b is cloned, so both later edits conflict on the
        // same file.
        Files.writeString(aDir.resolve("f.json"), "{\"by\":\"seed\"}");
        call("PATCH", "/api/vcs/git", a, "base");
        call("POST", "/api/vcs/git", a, null);
        String b = clone("conflictB", "Bob", remote);
        Path bDir = TestServer.home().resolve("josf-projects/conflictB");

        conflict(a, aDir, b, bDir, "ann1", "bob1");
        // "ours" is b's local version, "theirs" the version pulled from a.
        JsonObject files = new JsonObject(call("GET", "/api/vcs/git/conflictingFiles", b, null).body());
        JsonObject file = files.getJsonArray("otherFileTypes").getJsonObject(0);
        assertEquals("f.json", file.getString("id"));
        assertEquals("{\"by\":\"bob1\"}", file.getString("ours"));
        assertEquals("{\"by\":\"ann1\"}", file.getString("theirs"));
        assertEquals(1, new JsonObject(call("GET", "/api/vcs/git", b, null).body()).getInteger("conflictingFiles"));

        JsonObject choices = new JsonObject().put("otherFileTypes", new JsonArray().add(new JsonObject().put("id", "f.json").put("choice", "THEIRS")));
        // THEIRS takes a's content; the call commits the resolution and pushes it.
        assertEquals(200, call("POST", "/api/vcs/git/applyChoicesAndSync", b, choices.encode()).statusCode());
        assertEquals("ann1", new JsonObject(Files.readString(bDir.resolve("f.json"))).getString("by"));
        assertTrue(headMessage(remote, "refs/heads/master").startsWith("Conflict resolving"), "the resolution is pushed");
        assertEquals(0, new JsonObject(call("GET", "/api/vcs/git", b, null).body()).getInteger("conflictingFiles"));

        // a pulls the resolution first, so its next change conflicts only with b's new one.
        call("PUT", "/api/vcs/git", a, null);
        conflict(a, aDir, b, bDir, "ann2", "bob2");
        // DELETE stops the merge: b keeps its own version, no conflicts remain and the repository
        // state is SAFE.
        assertEquals(200, call("DELETE", "/api/vcs/git", b, null).statusCode());
        assertEquals("{\"by\":\"bob2\"}", Files.readString(bDir.resolve("f.json")));
        assertTrue(new JsonObject(call("GET", "/api/vcs/git/conflictingFiles", b, null).body()).getJsonArray("otherFileTypes").isEmpty());
        try (Git git = Git.open(bDir.toFile())) {
            assertEquals(RepositoryState.SAFE, git.getRepository().getRepositoryState());
        }
    }

    /** Project a pushes one change to f.json, project b commits another and pulls into a conflict. */
    private static void conflict(String a, Path aDir, String b, Path bDir, String byA, String byB) throws Exception {
        Files.writeString(aDir.resolve("f.json"), "{\"by\":\"" + byA + "\"}");
        call("PATCH", "/api/vcs/git", a, byA);
        assertEquals("true", call("POST", "/api/vcs/git", a, null).body());
        Files.writeString(bDir.resolve("f.json"), "{\"by\":\"" + byB + "\"}");
        call("PATCH", "/api/vcs/git", b, byB);
        // "merging" true means the pull stopped on a conflict.
        assertEquals("{\"merging\":true}", call("PUT", "/api/vcs/git", b, null).body());
    }

    private static JsonObject settings(String alias, Path remote) {
        return new JsonObject().put("type", "git").put("alias", alias).put("emailAddress", alias + "@example.com")
                .put("username", "u").put("password", PASSWORD).put("remoteUrl", remote.toUri().toString());
    }

    /** Creates a project through the workspace with version control settings, which clones the remote. */
    private static String clone(String name, String alias, Path remote) throws Exception {
        // Unlike the plain create, the project is wrapped under "project" beside a "proxy" object,
        // and 200 is expected.
        JsonObject project = new JsonObject().put("name", name).put("location", TestServer.home().resolve("josf-projects/" + name).toString())
                .put("versionControlSettings", settings(alias, remote));
        HttpResponse<String> created = call("POST", "/api/workspace/project", null,
                new JsonObject().put("project", project).put("proxy", new JsonObject()).encode());
        assertEquals(200, created.statusCode(), created.body());
        return new JsonObject(created.body()).getString("id");
    }

    /** A bare repository whose master holds one commit with README.md. */
    private static Path seededRemote(String name) throws Exception {
        Path dir = Files.createTempDirectory("vcs-" + name);
        // A bare repository has no working tree, so the seed commit is made in a normal repository
        // and cloned bare; the branch is fixed to master whatever git's default is.
        try (Git seed = Git.init().setInitialBranch("master").setDirectory(dir.resolve("seed").toFile()).call()) {
            Files.writeString(dir.resolve("seed/README.md"), "seed");
            seed.add().addFilepattern(".").call();
            seed.commit().setMessage("seed").setAuthor("Seed", "seed@example.com").setCommitter("Seed", "seed@example.com").call();
        }
        Path remote = dir.resolve(name + ".git");
        Git.cloneRepository().setBare(true).setURI(dir.resolve("seed").toUri().toString()).setDirectory(remote.toFile()).call().close();
        return remote;
    }

    private static String headMessage(Path remote, String ref) throws Exception {
        try (Git git = Git.open(remote.toFile())) {
            // Only the newest commit on the ref is read.
            RevCommit head = git.log().add(git.getRepository().resolve(ref)).setMaxCount(1).call().iterator().next();
            return head.getShortMessage();
        }
    }

    private static boolean resolves(Path remote, String ref) throws Exception {
        try (Git git = Git.open(remote.toFile())) {
            // resolve gives null when the ref does not exist.
            return git.getRepository().resolve(ref) != null;
        }
    }

    private static JsonObject branch(JsonArray branches, String name) {
        // Fails the test when the branch is not listed.
        return branches.stream().map(JsonObject.class::cast).filter(b -> b.getString("name").equals(name)).findFirst().orElseThrow();
    }

    private static HttpResponse<String> call(String method, String path, String projectId, String body) throws Exception {
        // Each request times out after 60 s, so a stuck git operation fails the test instead of
        // hanging it.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).timeout(Duration.ofSeconds(60))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The project-id header picks the project; workspace calls pass null and send none.
        if (projectId != null) {
            request.header("project-id", projectId);
        }
        // The status is not checked here; callers assert what they expect.
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
