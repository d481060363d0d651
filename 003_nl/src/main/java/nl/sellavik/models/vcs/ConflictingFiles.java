/*
 * Groups conflicting files by the kind of project file they belong to. Environment, settings and
 * the project file each hold a single entry, and every other category is a list. Each field stays
 * null until it is set.
 */
package nl.sellavik.models.vcs;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConflictingFiles {
  List<ResolveFile> testcases;
  List<ResolveFile> certificates;
  List<ResolveFile> features;
  List<ResolveFile> stepDefinitions;
  List<ResolveFile> playBooks;
  List<ResolveFile> pageObjectModels;
  ResolveFile environment;
  List<ResolveFile> dataDrivenStorages;
  List<ResolveFile> apis;
  ResolveFile settings;
  List<ResolveFile> browserList;
  List<ResolveFile> seleniumSettings;
  ResolveFile projectFile;
  List<ResolveFile> otherFileTypes;
}
