/*
 * Keeps the JOSF workspace, a JSON file that lists the projects of one instance, in
 * josf-projects/workspace.json under the user's home directory. Each change reads the whole file
 * into a WorkspaceModel, changes it, and writes it back, all inside one static lock shared by
 * every instance. Java monitors are reentrant, so nested calls under that lock, such as read
 * calling create and create calling addProject, do not deadlock. Adding a project may clone a Git
 * remote, then writes the project's settings and project.json before registering it. When no
 * workspace file exists, create writes an empty one and may register a testcases folder found
 * beside the working directory.
 */
package josf.storage.workspace;

import io.vertx.core.json.Json;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import josf.test.ProjectType;
import josf.test.ProxySettings;
import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.vcs.git.GitController;

import nl.sellavik.receivePorts.JosfSettingsRoutes;

import org.eclipse.jgit.api.errors.GitAPIException;

public class WorkspaceController {
    Path workspacePath;
    Logger logger = Logger.getLogger(WorkspaceController.class.getName());
    /**
     * Static, so every WorkspaceController instance serializes on the same monitor and two
     * instances cannot interleave writes to the one file.
     */
    private static final Object LOCK = new Object();

    /**
     * Provides access to the workspace file, which is the global collection of all projects for a JOSF instance
     */
    public WorkspaceController() {
        var baseDir = Paths.get(System.getProperty("user.home"));
        // With home /home/u this is /home/u/josf-projects/workspace.json; the folder itself is
        // only created by create().
        workspacePath = baseDir.resolve("josf-projects/workspace.json");
    }

    /**
     * Replaces the whole file with the pretty-printed model; an IOException is logged, not thrown,
     * so callers do not learn that the write failed.
     */
    private void update(WorkspaceModel workspaceModel) {
        synchronized (LOCK) {
            try {
                var writer = Files.newBufferedWriter(workspacePath, StandardCharsets.UTF_8);
                writer.write(ObjectMapper.getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(workspaceModel));
                writer.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    public WorkspaceModel read() {
        synchronized (LOCK) {
            if (Files.exists(workspacePath)) {
                try {
                    var model = ObjectMapper.getMapper().readValue(workspacePath.toFile(), WorkspaceModel.class);
                    return model;
                } catch (IOException e) {
                    logger.error("Error during reading of workspace file.", e);
                    // A read failure is passed to the caller, and the file is left untouched.
                    throw new UncheckedIOException(e);
                }
            } else {
                // Writing a fresh file first lets the recursive read parse it; create may also
                // register a legacy testcases project, which calls read again once the file
                // exists.
                create();
                return read();
            }
        }
    }

    public Path getDefaultProjectLocation() {
        synchronized (LOCK) {
            // Two getParent calls climb from workspace.json to the home directory, then
            // josf-projects is resolved again: /home/u/josf-projects/workspace.json gives
            // /home/u/josf-projects.
            return workspacePath.toAbsolutePath().getParent().getParent().resolve("josf-projects");
        }
    }

    public WorkspaceController addProject(ProjectModel newModel, ProjectType type, ProxySettings proxySettings) {
        synchronized (LOCK) {

            // A null type becomes WEB_AUTOMATION; a type already in the settings of an existing
            // project folder is kept.
            if (type == null) {
                type = ProjectType.WEB_AUTOMATION;
            }


            try {
                // Only projects with version control settings are cloned; a missing proxy becomes
                // a default ProxySettings, so the clone always gets one.
                if (newModel.getVersionControlSettings() != null) {
                    var versionControlSettings = newModel.getVersionControlSettings();
                    GitController.cloneRemoteRepo(
                            versionControlSettings.getRemoteUrl(),
                            new File(newModel.getLocation()),
                            versionControlSettings.getUsername(),
                            versionControlSettings.getPassword(),
                            proxySettings != null ? proxySettings : new ProxySettings()
                    );


                    try {
                        GitController controller = new GitController(
                                newModel.getLocation(),
                                versionControlSettings.getAlias(),
                                versionControlSettings.getEmailAddress(),
                                versionControlSettings.getUsername(),
                                versionControlSettings.getPassword()
                        );
                        // After cloning, a branch named from the stripped current branch name is
                        // created and the current branch is checked out with the flag set; Git
                        // errors here are only logged, so the project is still registered.
                        controller.createBranch(GitController.stripBranchName(controller.getCurrentBranch().getName()));
                        controller.checkoutBranch(controller.getCurrentBranch().getName(), true);
                    } catch (GitAPIException e) {
                        logger.error(e);
                    }
                }

                ProjectInfo newInfo = new ProjectInfo();

                // getSettings writes a default type into a new settings file, so whether the
                // folder had settings is checked first: a new project gets the chosen type.
                boolean hadSettings = Files.exists(Paths.get(newModel.getLocation(), "settings", "settings.json"));
                TestPreferences settings = JosfSettingsRoutes.getSettings(newModel.getLocation());
                if (!hadSettings || settings.getProjectType() == null) {
                    settings.setProjectType(type);
                }
                // The proxy goes into the project settings only when given and enabled; otherwise
                // the settings keep whatever proxy they already held.
                if (null != proxySettings && proxySettings.isEnabled) {
                    settings.securitySettings.proxySettings = proxySettings;
                }

                JosfSettingsRoutes.update(
                        newModel.getLocation(),
                        settings
                );

                // project.json starts from a default ProjectInfo and replaces any project.json
                // already in the folder.
                Files.write(Paths.get(newModel.getLocation()).resolve("project.json"), Json.encode(newInfo).getBytes());

                // The workspace entry is added last, so an IOException in any earlier step skips
                // registration and leaves the workspace file unchanged.
                var model = read();
                model.addProject(newModel);
                update(model);
            } catch (IOException e) {
                logger.error("Unable to create a new project file.", e);
            }
            return this;
        }
    }

    public WorkspaceController removeProject(String projectId) {
        synchronized (LOCK) {
            // An unknown ID leaves the list as it is, but the file is still rewritten.
            var model = read();
            model.removeProject(projectId);
            update(model);
        }
        return this;
    }

    /**
     * Like the other update methods this one holds the lock, so a concurrent update cannot
     * overwrite its change.
     */
    public WorkspaceController updateAiSettings(String projectId, AISettingsInterface ai) {
        synchronized (LOCK) {
            var model = read();
            model.updateAiSettings(projectId, ai);
            update(model);
        }
        return this;
    }

    public WorkspaceController updateProjectSettings(ProjectModel project) {
        synchronized (LOCK) {
            // Only a project whose ID is already in the workspace is changed; WorkspaceModel
            // decides which fields are copied.
            var model = read();
            model.updateProjectSettings(project);
            update(model);
        }
        return this;
    }

    public WorkspaceController updateVersion(String newVersion) {
        synchronized (LOCK) {
            var model = read();
            model.setVersion(newVersion);
            update(model);
        }
        return this;
    }

    public boolean hasWorkspace() {
        synchronized (LOCK) {
            // Unlike read, this only checks and never creates the file.
            return Files.exists(workspacePath);
        }
    }


    public void create() {
        synchronized (LOCK) {
            logger.info("Creating a new workspace file");
            try {
                // The empty model carries the running version and no projects.
                var workspaceModel = new WorkspaceModel();


                // The josf-projects folder is created first so that opening the writer does not
                // fail on a fresh home directory.
                Files.createDirectories(workspacePath.getParent());
                // The file must exist before addProject below, because addProject calls read,
                // which would otherwise call create again.
                var writer = Files.newBufferedWriter(workspacePath, StandardCharsets.UTF_8);
                writer.write(Json.encodePrettily(workspaceModel));
                writer.close();

                if (legacyTestcasesDirectoryExist()) {
                    logger.info("Auto-adding existing /testcases folder as a new project");
                    var legacyProject = new ProjectModel();
                    // Paths.get("") is the working directory, so with /opt/josf/app the legacy
                    // folder is /opt/josf/testcases.
                    legacyProject.setLocation(Paths.get("")
                            .toAbsolutePath()
                            .getParent()
                            .resolve("testcases").toAbsolutePath().toString());
                    legacyProject.setName("Default JOSF project");


                    // Registered as WEB_AUTOMATION with no proxy.
                    addProject(legacyProject, ProjectType.WEB_AUTOMATION, null);


                    // licence.key is looked up relative to the working directory, not in the
                    // project folder.
                    var hasLicenceKeyFile = Files.exists(Paths.get("licence.key"));
                    var hasLicenceSetting = JosfSettingsRoutes.getSettings(legacyProject.getLocation()).licence != null;

                    //if a licence.key file exists but the project settings have no licence yet
                    if (hasLicenceKeyFile && !hasLicenceSetting) {
                        logger.info("Licence.key file found. Adding the licence to the project settings");
                        TestPreferences settings = JosfSettingsRoutes.getSettings(legacyProject.getLocation());


                        // The bytes are decoded with the platform default charset and stored
                        // exactly as read, without trimming.
                        var licence = new String(Files.readAllBytes(Paths.get("licence.key")));
                        settings.setLicence(licence);
                        JosfSettingsRoutes.update(legacyProject.getLocation(), settings);
                        logger.info("Licence added to the project settings.");
                    }
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    private boolean legacyTestcasesDirectoryExist() {
        synchronized (LOCK) {
            // Checks the same folder that create registers as the legacy project.
            return Paths.get("")
                    .toAbsolutePath()
                    .getParent()
                    .resolve("testcases").toFile().exists();
        }
    }

    public TelemetryModel getTelemetryModel() {
        // Goes through read, so a missing workspace file is created first; the telemetry may be
        // null when none was ever stored.
        var model = read();
        return model.getTelemetry();

    }

    /**
     * Like updateAiSettings, this read-modify-write holds the lock.
     */
    public void setTelemetryModel(TelemetryModel telemetryModel) {
        synchronized (LOCK) {
            var model = read();
            model.setTelemetry(telemetryModel);
            update(model);
        }
    }
}
