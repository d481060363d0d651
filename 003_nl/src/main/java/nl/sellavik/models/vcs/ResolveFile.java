/*
 * Describes one file in a merge conflict and rebuilds each side's text from the Git conflict
 * markers in the working copy. The id is a path relative to the project location. setOurs and
 * setTheirs each read that file as UTF-8 and keep either the HEAD side or the incoming side of
 * every conflict block, together with all lines outside the blocks. Both need the id set first;
 * with a null id the side becomes an empty string.
 */
package nl.sellavik.models.vcs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import josf.util.Logger;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;

@Getter
@Setter
public class ResolveFile {
  /**
   * Markers are compared after trimming. The start and separator must match exactly, while the end
   * marker only needs to start the line, because Git writes a label after it.
   */
  public static final String oursStart = "<<<<<<< HEAD";
  public static final String changeSeparator = "=======";
  public static final String theirsEnd = ">>>>>>>";

  String id;
  String displayName;
  ConflictingResolveChoice choice;
  String ours;
  String theirs;

  private static Logger logger = Logger.getLogger("ResolveFile");

  /**
   * Takes the project directory, not the text; because a method with this name exists, Lombok
   * generates no plain setter for ours.
   */
  public void setOurs(String projectLocation) {

    // Collect every line except the ours-start markers and the part between
    // the separator and the theirs-end marker.

    StringBuilder raw = new StringBuilder();
    if (null != this.getId()) {
      try {

        // A lambda can only capture effectively final locals, so the mutable skip flag is kept in
        // an AtomicBoolean.
        AtomicBoolean keepAdding = new AtomicBoolean(true);
        // The whole file is read before any line is examined, so a read failure leaves the builder
        // empty and ours becomes an empty string.
        List<String> fileLines =
            FileUtils.readLines(
                new File(Paths.get(projectLocation, this.getId()).toString()),
                StandardCharsets.UTF_8);
        // Lines are appended with no separator. For example, lines a, HEAD marker, b, separator,
        // c, end marker, d give "abd".
        fileLines.forEach(
            line -> {
              if (keepAdding.get()) {
                if (!line.trim().equals(oursStart)) {
                  if (line.trim().equals(changeSeparator)) {
                    // Skip their side until the theirs-end marker.
                    keepAdding.set(false);
                  } else {
                    // Add line by line to the string builder.
                    raw.append(line);
                  }
                }
              } else {
                // Resume adding after the theirs-end marker.
                if (line.trim().startsWith(theirsEnd)) {
                  // The end-marker line itself is not added; adding resumes with the next line.
                  keepAdding.set(true);
                }
              }
            });

      } catch (IOException e) {
        logger.error("Error reading file durring setOurs.", e);
      }
    }

    this.ours = raw.toString();
  }

  public void setTheirs(String projectLocation) {

    StringBuilder raw = new StringBuilder();
    if (null != this.getId()) {
      try {

        AtomicBoolean keepAdding = new AtomicBoolean(true);
        List<String> fileLines =
            FileUtils.readLines(
                new File(Paths.get(projectLocation, this.getId()).toString()),
                StandardCharsets.UTF_8);

        // Mirrors setOurs. The same example lines a, HEAD marker, b, separator, c, end marker, d
        // give "acd", since the separator line switches adding back on without being added.
        fileLines.forEach(
            line -> {
              if (keepAdding.get()) {
                // Stop adding at the ours-start marker.
                if (line.trim().equals(oursStart)) {

                  // Skip our side until the separator.
                  keepAdding.set(false);
                } else {
                  // The end-marker line is reached only in adding mode, so it is filtered out
                  // here.
                  if (!line.trim().startsWith(theirsEnd)) {

                    // Add line by line to the string builder.
                    raw.append(line);
                  }
                }
              } else {
                if (line.trim().equals(changeSeparator)) {
                  keepAdding.set(true);
                }
              }
            });
      } catch (IOException e) {
        logger.error("Error reading file durring setTheirs.", e);
      }
    }
    this.theirs = raw.toString();
  }
}
