/*
 * Turns a file or directory into a tree of nodes by recursing through its contents. Each node's
 * path has the base directory replaced by a placeholder token.
 */
package nl.sellavik.models;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

public class FileModel {

  public String name;
  public String path;
  public String extension;
  public boolean isFile;
  public List<FileModel> children;

  public FileModel() {}

  public FileModel(File file, Path basePath) {
    this.name = file.getName();
    // Every occurrence of the base path text is replaced: with base /proj, the file
    // /proj/src/A.java gives ${getProjectPath()}/src/A.java.
    this.path = file.getPath().replace(basePath.toString(), "${getProjectPath()}");
    this.isFile = file.isFile();
    if (this.isFile) {
      this.extension = FilenameUtils.getExtension(name);
    }
    this.children = new ArrayList<>();

    // Only direct children; each child builds its own subtree recursively
    try (Stream<Path> childPaths = Files.walk(file.toPath(), 1)) {
      // Files.walk at depth 1 also yields the starting path itself, so it is filtered out; a plain
      // file yields only itself and ends with no children.
      childPaths.filter(p -> !p.equals(file.toPath()))
          .forEach(
              p -> children.add(new FileModel(p.toFile(), basePath)));

    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
