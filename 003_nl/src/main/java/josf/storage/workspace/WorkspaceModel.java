/*
 * Holds the content of the workspace file: telemetry settings, the version it was written with,
 * and the project list that WorkspaceController reads, changes through these methods and writes
 * back. Lookups go by project ID with a linear scan that takes the first match. getProject,
 * updateProjectVersion and updateProjectSettings also read or write the project.json inside the
 * matching project's folder.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;

import josf.util.Logger;
import josf.util.ObjectMapper;

import lombok.Getter;
import lombok.Setter;

import nl.sellavik.receivePorts.VersionRoutes;

@Getter
public class WorkspaceModel {
    @Setter
    private TelemetryModel telemetry;
    @Setter
    private String version;
    @JsonProperty
    private LinkedList<ProjectModel> projects;
    private static Logger logger = Logger.getLogger("Workspace model");

    /**
     * New workspaces start with no projects and stamped with the running version.
     */
    WorkspaceModel() {
        projects = new LinkedList<>();
        version = VersionRoutes.getImplementedVersion();
    }

    /**
     * Returns the list's own element, not a copy, so changes made by the caller land in the
     * workspace; its version is refreshed from project.json when that file exists and parses, and
     * an unknown ID throws IllegalArgumentException.
     */
    public ProjectModel getProject(String projectId) {
        var first = this.projects.stream().filter(p -> p.getId().equals(projectId)).findFirst();
        if (first.isPresent()) {
            var found = first.get();

            File projectFile = Paths.get(found.getLocation(), "project.json").toFile();
            if (projectFile.exists()) {
                try {
                    var projectInfo = ObjectMapper.getMapper().readValue(projectFile, ProjectInfo.class);
                    found.version = projectInfo.getProjectVersion();
                } catch (IOException e) {
                    logger.error("Error reading project file to hashmap", e);
                }
            }

            return found;
        } else {
            throw new IllegalArgumentException("Project with ID `" + projectId + "` is not present in this workspace.");
        }
    }

    /**
     * Stamps project.json with the running version; the version field of the workspace entry is
     * left alone, and a missing file is skipped while read or write failures are only logged.
     */
    public ProjectModel updateProjectVersion(String projectId) {
        var first = this.projects.stream().filter(p -> p.getId().equals(projectId)).findFirst();
        if (first.isPresent()) {
            var found = first.get();

            File projectFile = Paths.get(found.getLocation(), "project.json").toFile();
            if (projectFile.exists()) {
                try {
                    var projectInfo = ObjectMapper.getMapper().readValue(projectFile, ProjectInfo.class);
                    String newVersion = VersionRoutes.getImplementedVersion();
                    projectInfo.setProjectVersion(newVersion);
                    ObjectMapper.getMapper().writeValue(projectFile, projectInfo);
                } catch (IOException e) {
                    logger.error("Error updating project file with new version", e);
                }
            }

            return found;
        } else {
            throw new IllegalArgumentException("Project with ID `" + projectId + "` is not present in this workspace.");
        }
    }

    public WorkspaceModel addProject(ProjectModel model) {
        // Newest projects go first; nothing here checks for an entry with the same ID or location.
        this.projects.addFirst(model);
        return this;
    }


    WorkspaceModel updateProjectSettings(ProjectModel model) {
        // Only the name and the version control settings are copied onto the stored entry; an ID
        // with no match changes nothing.
        this.projects.stream().filter(project -> project.getId().equals(model.getId())).findFirst().ifPresent(project -> {
            project.setName(model.getName());
            project.setVersionControlSettings(model.getVersionControlSettings());

            File projectInfoFile = Paths.get(model.getLocation(), "project.json").toFile();
            if (projectInfoFile.exists()) {
                try {
                    var projectInfo = ObjectMapper.getMapper().readValue(projectInfoFile, ProjectInfo.class);
                    ObjectMapper.getMapper().writeValue(projectInfoFile, projectInfo);
                } catch (Exception e) {

                }
            }

        });
        return this;
    }

    public WorkspaceModel removeProject(String projectId) {
        // Removes only the first entry with that ID; an unknown ID is ignored.
        this.projects.stream().filter(project -> project.getId().equals(projectId)).findFirst().ifPresent(projectModel -> this.projects.remove(projectModel));
        return this;
    }

    public boolean exists(Path path) {
        // Compares path text only, so a relative path or one containing ".." does not match the
        // absolute form of the same folder.
        return this.projects.stream().anyMatch(project -> Paths.get(project.getLocation()).toString().equals(path.toString()));
    }

    public void updateAiSettings(String projectId, AISettingsInterface aiSettings) {
        // Because getProject hands back the stored entry, setting the AI settings already changes
        // the workspace; updateProjectSettings then copies that entry's name and Git settings onto
        // itself.
        var model = getProject(projectId);
        model.setAiSettings(aiSettings);

        updateProjectSettings(model);
    }
}
