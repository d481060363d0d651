/*
 * Checks a candidate folder before it is added as a project and records the outcome in read-only
 * flags. The constructor runs the checks in order and stops at the first failure: the folder must
 * not lie under the process working directory, must not already be a workspace project, and, if it
 * exists, must be writable. For an existing writable folder it then sets isJosfDirectory, either
 * from a project.json that parses as ProjectInfo or, when that file is absent, from the presence
 * of settings/settings.json. Only such a folder gets a licence check. A folder that does not exist
 * still counts as valid.
 */
package josf.storage.workspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import josf.util.ObjectMapper;

import lombok.Getter;

import nl.sellavik.models.licence.LicenceKeyModel;

@Getter
public class ProjectProspectLocation {
    private boolean exists;
    private Path absoluteLocation;
    private boolean isJosfDirectory;
    private boolean hasProjectFile;
    private ProjectInfo projectInfo;
    private boolean isValidLocation;
    private String invalidReason;
    private boolean hasValidLicence;

    /**
     * Leaves every flag false and every reference null.
     */
    public ProjectProspectLocation() {

    }

    public ProjectProspectLocation(final Path projectLocation) {
        this.absoluteLocation = projectLocation.toAbsolutePath(); // make sure to always use the absolute path
        // Paths.get("") is the empty relative path, so its absolute form is the process working
        // directory.
        Path root = Paths.get("");
        WorkspaceController controller = new WorkspaceController();

        // verify that location does not lie within the working directory
        if (projectLocation.toAbsolutePath().startsWith(root.toAbsolutePath())) {
            // Cannot create project in JOSF project folder
            this.isValidLocation = false;
            invalidReason = String.format("The project cannot reside within the JOSF directory (%s)", root.toAbsolutePath());

        } else if (controller.read().exists(projectLocation)) {
            this.isValidLocation = false;
            invalidReason = String.format("That location is already added as a project");
        } else {
            isValidLocation = true;
            if (Files.exists(projectLocation)) {
                this.exists = true;
                if (!Files.isWritable(projectLocation)) {
                    this.isValidLocation = false;
                    invalidReason = String.format("Unable to write to %s", projectLocation.toAbsolutePath());
                } else {
                    if (Files.exists(projectLocation.resolve("project.json"))) {
                        this.hasProjectFile = true;
                        try {
                            // A project.json that fails to parse still sets hasProjectFile but
                            // leaves isJosfDirectory false and projectInfo null, and the
                            // settings.json check is then not tried.
                            this.projectInfo = ObjectMapper.getMapper().readValue(projectLocation.resolve("project.json").toFile(), ProjectInfo.class);
                            this.isJosfDirectory = true;
                        } catch (IOException e) {
                            this.isJosfDirectory = false;
                        }
                    } else {
                        this.isJosfDirectory = Files.exists(Paths.get(projectLocation.toString(), "settings", "settings.json"));
                    }

                    if (this.isJosfDirectory) {

                        // hasValidLicence stays false for any folder where isJosfDirectory is
                        // false.
                        this.hasValidLicence = LicenceKeyModel.init(projectLocation.toAbsolutePath().toString()).isValid();
                    }
                }
            } else {
                this.isJosfDirectory = false;
                this.hasProjectFile = false;
                this.exists = false;
            }
        }
    }
}
