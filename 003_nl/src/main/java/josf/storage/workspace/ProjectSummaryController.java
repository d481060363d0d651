/*
 * Rebuilds the playbook summary stored in a project's project.json. The constructor takes a file
 * in the project folder, locates project.json beside it, and finds the workspace project
 * registered at that folder to get its id. If none matches, or the path is invalid, updateSummary
 * does nothing. updateSummary reads project.json and, for each playbook, counts the feature
 * scenarios and traditional test cases its playlists select and tallies their tags. It then writes
 * the whole ProjectInfo back over the file. Any IOException while reading or writing project.json
 * is logged and ends the update.
 */
package josf.storage.workspace;

import io.cucumber.gherkin.Gherkin;
import io.cucumber.messages.IdGenerator;
import io.cucumber.messages.Messages;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.filetagging.FileTagQueryParser;
import josf.filetagging.TaggableFileReference;
import josf.model.base.Playbook;
import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.receivePorts.JosfSettingsRoutes;
import nl.sellavik.receivePorts.PlayBookRoutes;
import nl.sellavik.testcases.gherkin.GherkinRoutes;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

public class ProjectSummaryController {

    Path projectPath;
    Logger LOG = Logger.getLogger("Project summary logger");
    private String projectId;
    /**
     * Starts true and only the constructor clears it; updateSummary checks it before doing any
     * work.
     */
    private boolean exists = true;

    public ProjectSummaryController(File projectFile) {
        try {
            // projectFile only supplies its folder. The lookup below compares that folder with
            // each project's absolute location string exactly, so an equal path spelled
            // differently finds no project.
            this.projectPath = projectFile.toPath().getParent().resolve("project.json");
            WorkspaceController workspace = new WorkspaceController();
            Optional<ProjectModel> optionalProject = workspace.read().getProjects().stream().filter(project -> project.getLocation().equals(projectPath.getParent().toString())).findFirst();
            if(optionalProject.isPresent()) {
                this.projectId = optionalProject.get().getId();
            } else {
                exists = false;
            }
        } catch (InvalidPathException readError) {
            exists = false;
        }
    }

    public void updateSummary() {
        try {
            // Generation is skipped when the project was not found or when its settings turn
            // generateProjectSummary off.
            TestPreferences settings = JosfSettingsRoutes.getSettings(projectPath.toFile().getParent());
            if(!exists || !settings.generateProjectSummary) {
                return;
            }
            this.LOG.info("Updating project summary");
            // The existing file is read first so that fields other than the summary, such as
            // projectVersion, are written back. A missing or unreadable project.json ends the
            // update here through the outer catch.
            ProjectInfo projectInfo = ObjectMapper.getMapper().readValue(projectPath.toFile(), ProjectInfo.class);
            ProjectSummary projectSummary = new ProjectSummary();
            List<Playbook> playbooks = PlayBookRoutes.readAll(projectId);
            List<PlaybookSummary> playbookSummaries = new ArrayList<>();

            playbooks.forEach(playbook -> {
                final PlaybookSummary playbookSummary = new PlaybookSummary();
                playbookSummary.setTitle(playbook.getName());
                // An AtomicInteger gives the nested lambdas a counter they can change, since
                // captured locals must be effectively final. It sums over all playlists of the
                // playbook, so a test picked by two playlists counts twice.
                AtomicInteger numberOfTests = new AtomicInteger(0);
                playbook.getPlayLists().forEach(playList -> {
                    // When advanced filters are on, the simple tag filter below is not used for
                    // this playlist; a playlist with neither flag adds nothing.
                    if (playList.isApplyAdvancedFilters()) {
                        if (playList.isIncludeFeatures()) {
                            // The stream is closed by try-with-resources. A read error is logged
                            // and only this playlist's features are skipped; the test-case part
                            // and the other playlists still run.
                            try (Stream<TaggableFileReference> scenarios = GherkinRoutes.readAllScenariosAsTaggableFileReferences(projectId)) {
                                // The count is the size of the filtered list. Every tag of every
                                // kept scenario then adds 1 to its tally, so one scenario tagged
                                // @a and @b adds one to each.
                                var filteredScenarios = FileTagQueryParser.filterFilesNonUnique(scenarios.collect(Collectors.toList()), playList.getInclusion().getQuery());
                                numberOfTests.getAndAdd(filteredScenarios.size());
                                filteredScenarios.forEach(file ->
                                    file.getTags().forEach(tag -> playbookSummary.addTag(tag, 1))
                                );
                            } catch (IOException readError) {
                                this.LOG.error(readError);
                            }
                        }
                        if (playList.isIncludeTestCases()) {

                            // test cases without tags are treated as having an empty tag list
                            Stream<TaggableFileReference> testcases = TraditionalTestCaseRoutes.readAll(projectId)
                                    .stream()
                                    .map(tc -> new TaggableFileReference(tc.id, tc.title,
                                            tc.tags == null ? Collections.<String>emptyList() : Arrays.asList(tc.tags)));
                            // Counted like scenarios: 1 per kept test case, plus 1 for each tag it
                            // carries.
                            var filteredTestCases = FileTagQueryParser.filterFilesNonUnique(testcases.collect(Collectors.toList()), playList.getInclusion().getQuery());
                            numberOfTests.getAndAdd(filteredTestCases.size());
                            filteredTestCases.forEach(file ->
                                file.getTags().forEach(tag -> playbookSummary.addTag(tag, 1))
                            );

                        }
                    } else if (playList.isApplyFilters()) {
                        if (playList.isIncludeFeatures()) {
                            // Simple filters treat each inclusion tag as a regular expression that
                            // must match a whole tag name.
                            List<String> requestedTags = playList.getInclusion().getTagList();
                            requestedTags.forEach(requestedTag -> {
                                try {
                                    // All feature files are listed and parsed again for every
                                    // requested tag.
                                    final JsonArray listOfFiles = GherkinRoutes.getAllFeaturePaths(projectId);
                                    IdGenerator idGenerator = new IdGenerator.Incrementing();
                                    boolean includeSource = false;
                                    boolean includeAst = true;
                                    boolean includePickles = true;
                                    String gherkinDir = GherkinRoutes.getWorkingDirectory(projectId, "").toString();

                                    List<String> paths = listOfFiles.getList();
                                    // Only .feature entries are kept. Each one is joined to the
                                    // Gherkin working directory by plain string concatenation, so
                                    // a listed path needs its own leading separator to land inside
                                    // that folder.
                                    paths = paths.stream().filter(p -> p.endsWith(".feature")).map(p -> gherkinDir + p).collect(Collectors.toList());
                                    // Source text is left out while the AST and pickles are
                                    // produced; the incrementing id generator numbers the messages
                                    // of this parse.
                                    Stream<Messages.Envelope> envelopeStream = Gherkin.fromPaths(
                                            paths,
                                            includeSource,
                                            includeAst,
                                            includePickles,
                                            idGenerator
                                    );
                                    // Only pickle envelopes remain: one per scenario, or one per
                                    // example row of a scenario outline.
                                    List<Messages.Envelope> pickles = envelopeStream.filter(Messages.Envelope::hasPickle)
                                            .collect(Collectors.toList());
                                    Pattern tagPattern = Pattern.compile(requestedTag);
                                    pickles.forEach(pickle -> {
                                        pickle.getPickle().getTagsList().forEach(tag -> {
                                            // The first @ is stripped before matching, and
                                            // matches() needs the whole name to fit, so pattern
                                            // smoke matches @smoke but not @smoke-login. Tallied
                                            // tags keep their @, as getName returns them.
                                            Matcher regexMatcher = tagPattern.matcher(tag.getName().replaceFirst("@", ""));
                                            if (regexMatcher.matches()) {
                                                // The count rises once for each of the scenario's
                                                // tags that matches, for each requested tag. A
                                                // scenario tagged @a and @b under requested tags a
                                                // and b counts 2, and each of its tags is tallied
                                                // twice.
                                                numberOfTests.getAndIncrement();
                                                List<String> tags = pickle.getPickle().getTagsList().stream().map(Messages.Pickle.PickleTag::getName).collect(Collectors.toList());
                                                tags.forEach(scenarioTag ->
                                                        playbookSummary.addTag(scenarioTag, 1));
                                            }
                                        });
                                    });
                                } catch (IOException readError) {
                                    this.LOG.error(readError);
                                }
                            });
                        }
                        if (playList.isIncludeTestCases()) {
                            // Each test case is checked against each requested pattern. Tags are
                            // compared as stored, with no @ stripping, and a test case without
                            // tags is never counted.
                            TraditionalTestCaseRoutes.readAll(projectId).forEach(tc -> {
                                List<String> requestedTags = playList.getInclusion().getTagList();
                                requestedTags.forEach(requestedTag -> {
                                    Pattern tagPattern = Pattern.compile(requestedTag);
                                    if(tc.tags != null) {
                                        Arrays.asList(tc.tags).stream().forEach((tag) -> {
                                            Matcher regexMatcher = tagPattern.matcher(tag);
                                            if(tc.tags != null && regexMatcher.matches()) {
                                                // As with features, one match adds 1 to the count
                                                // and 1 to every tag of the test case, so several
                                                // matching tags count the same test case several
                                                // times.
                                                numberOfTests.getAndIncrement();
                                                List<String> testCaseTags = Arrays.asList(tc.tags);

                                                testCaseTags.forEach(testCaseTag ->
                                                        playbookSummary.addTag(testCaseTag, 1));
                                            }
                                        });
                                    }
                                });
                            });
                        }
                    }
                });
                // Set after every playlist has been processed, so it holds the playbook's total.
                playbookSummary.setNumberOfTestcases(numberOfTests.get());
                playbookSummaries.add(playbookSummary);
            });
            // The new summary replaces the old one completely; playbooks that readAll no longer
            // returns drop out of it.
            projectSummary.setPlaybookSummaries(playbookSummaries);
            projectInfo.setProjectSummary(projectSummary);
            // The writer truncates project.json and fills it with the pretty-printed JSON that
            // Vert.x encodes, written as UTF-8.
            try (BufferedWriter writer = Files.newBufferedWriter(this.projectPath, StandardCharsets.UTF_8)) {
                writer.write(Json.encodePrettily(projectInfo));
            }
        } catch(IOException readError) {
            this.LOG.error(readError);
        }
    }
}
