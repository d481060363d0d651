/*
 * Describes one workspace project and reads or writes its README straight from disk. The location
 * string is made absolute on every read. The description getter and setter both search that folder
 * for a readme.md in any letter case, so the description is never held in memory. The exists flag
 * and the description setter are kept out of JSON, while getDescription is serialized, so a
 * serialized project carries the current README text.
 */
package josf.storage.workspace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;

import org.hashids.Hashids;

/**
 * Unknown fields are ignored, so a client mapping the workspace answer back (which carries the
 * read-only "protected" flag) can read it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectModel {
    @Getter
    private String id;
    @Getter
    @Setter
    private String name;
    @Setter
    private String location;
    @Getter
    @Setter
    private VersionControlSettings versionControlSettings;
    @Getter
    @Setter
    private AISettingsInterface aiSettings;

    @JsonIgnore
    @Setter
    private boolean exists;

    public String version;

    private static final AtomicLong LAST_ID_TIME = new AtomicLong();

    /**
     * Example: with LAST_ID_TIME at 0 and the clock at t, the first project gets max(1, t) = t,
     * and a second one in that same millisecond gets max(t + 1, t) = t + 1. The number is then
     * Hashids-encoded with a minimum length of 3.
     */
    public ProjectModel() {
        // The id comes from the creation time in milliseconds, moved on by one when another
        // project took that millisecond, so projects made at the same time get different ids.
        this.id = new Hashids("project", 3, "acefghkopqrstxy123456789").encode(
                LAST_ID_TIME.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
    }

    /**
     * Uses the given id unchanged and leaves LAST_ID_TIME untouched.
     */
    public ProjectModel(String id) {
        this.id = id;
    }

    /**
     * Resolves a relative location against the process working directory on each call; the stored
     * field keeps the value it was set to.
     */
    public String getLocation() {
        return Paths.get(this.location).toAbsolutePath().toString();
    }

    /**
     * A project counts as protected when a security/__STORAGE.jks file exists under its location,
     * checked on disk on each call.
     */
    public boolean isProtected() {
        return Paths.get(this.location, "security", "__STORAGE.jks").toFile().exists();
    }

    /**
     * A null description writes an empty README. An existing readme.md in any case is overwritten,
     * otherwise README.md is created; write errors are printed and not passed on.
     */
    @JsonIgnore
    public void setDescription(String description) {
        if (description == null) {
            description = "";
        }

        var dir = Paths.get(this.getLocation()).toFile();
        var files = dir.listFiles();
        File readmeFile = null;

        if (files != null) {
            for (var f : files) {
                if (f.getName().equalsIgnoreCase("readme.md")) {
                    readmeFile = f;
                    break;
                }
            }
        }

        if (readmeFile == null) {
            readmeFile = Paths.get(this.getLocation(), "README.md").toFile();
        }

        try {
            Files.writeString(readmeFile.toPath(), description);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the content of the first readme.md found in any case, decoded with the platform
     * default charset. It returns an empty string when there is no such file, the folder cannot be
     * listed, or reading fails.
     */
    @JsonProperty
    public String getDescription() {
        var dir = Paths.get(this.getLocation()).toFile();
        var files = dir.listFiles();
        File readmeFile = null;

        if (files != null) {
            for (var f : files) {
                if (f.getName().equalsIgnoreCase("readme.md")) {
                    readmeFile = f;
                    break;
                }
            }
        }

        if (readmeFile != null) {
            try {
                return new String(Files.readAllBytes(readmeFile.toPath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
