/*
 * Compares two stored blueprint versions and classifies each module, screen and component as
 * unchanged, updated, added or deleted. getDifferences loads both versions as OmXml from
 * <modelPath>/<versionId>.json, then runs two passes that append to one shared list. The first
 * walks the original model, marking matched items NOCHANGE or UPDATED by their hashes and
 * unmatched ones DELETED; the second walks the modified model and records only items absent from
 * the original, as ADDED. Modules match on id, screens and components on uniqueId, and only within
 * an already matched parent. The list belongs to the instance, so repeated calls keep appending to
 * it.
 */
package nl.sellavik.receivePorts.blueprint;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import josf.adapters.omnext.models.Component;
import josf.adapters.omnext.models.Module;
import josf.adapters.omnext.models.OmXml;
import josf.adapters.omnext.models.Screen;
import josf.util.ObjectMapper;

public class BlueprintDifferenceController {

    /**
     * Folder that holds one JSON model file per version id.
     */
    private Path modelPath;
    /**
     * Results for this instance; the list is never cleared, and getDifferences returns this same
     * list rather than a copy.
     */
    private List<BlueprintDifference> differences;

    BlueprintDifferenceController(Path modelPath) {
        this.modelPath = modelPath;
        differences = new ArrayList<>();
    }

    /**
     * Both models are loaded before either pass runs, so a missing or unreadable file prints the
     * stack trace and adds no entries for this call. Running the deleted/updated pass first fixes
     * the output order: original items in tree order, then the added ones.
     */
    public List<BlueprintDifference> getDifferences(BlueprintVersion originalVersion, BlueprintVersion modifiedVersion) {
        try {
            OmXml originalModel = getModel(originalVersion);
            OmXml modifiedModel = getModel(modifiedVersion);
            identifyDeletedAndUpdatedObjects(originalModel, modifiedModel);
            identifyAddedObjects(originalModel, modifiedModel);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return differences;
    }

    /**
     * For an original module found in the modified model, records its state from its own hash,
     * then repeats the same matching for its screens and, within each matched screen, its
     * components. Each level compares only its own hash, and children are still compared one by
     * one. Example: module M with screens S1 and S2, where the modified M has only S1, gives
     * entries for M, S1, S1's components, then S2 DELETED and S2's components DELETED.
     */
    private void identifyDeletedAndUpdatedObjects(OmXml originalModel, OmXml modifiedModel) {
        originalModel.modules.stream().forEach(originalModule -> {
            Optional<Module> optionalModifiedModule = modifiedModel.modules.stream()
                    .filter(filterById(originalModule.id))
                    .findFirst();
            if (optionalModifiedModule.isPresent()) {
                Module modifiedModule = optionalModifiedModule.get();
                differences.add(new BlueprintDifference(
                        originalModule.name,
                        originalModule.id,
                        determineNoChangeOrUpdated(originalModule.hash, modifiedModule.hash)
                ));
                originalModule.screens.stream().forEach(originalScreen -> {
                    Optional<Screen> optionalModifiedScreen = modifiedModule.screens.stream()
                            .filter(filterByUniqueId(originalScreen.uniqueId)).findFirst();
                    if (optionalModifiedScreen.isPresent()) {
                        Screen modifiedScreen = optionalModifiedScreen.get();
                        differences.add(new BlueprintDifference(
                                originalScreen.name,
                                originalScreen.uniqueId,
                                determineNoChangeOrUpdated(originalScreen.hash, modifiedScreen.hash)
                        ));
                        originalScreen.components.stream().forEach(originalComponent -> {
                            Optional<Component> optionalModifiedComponent = modifiedScreen.components.stream()
                                    .filter(modifiedComponent -> originalComponent.uniqueId.equals(modifiedComponent.uniqueId))
                                    .findFirst();
                            if (optionalModifiedComponent.isPresent()) {
                                Component modifiedComponent = optionalModifiedComponent.get();
                                differences.add(new BlueprintDifference(
                                        originalComponent.name,
                                        originalComponent.uniqueId,
                                        determineNoChangeOrUpdated(originalComponent.hash, modifiedComponent.hash)
                                ));
                            } else {
                                differences.add(new BlueprintDifference(
                                        originalComponent.name,
                                        originalComponent.uniqueId,
                                        BlueprintDifferenceType.DELETED
                                ));
                            }
                        });
                    } else {
                        // With no matching screen there is nothing to search, so its components
                        // are marked DELETED directly; a component moved to another screen
                        // therefore shows as DELETED here and ADDED in the second pass.
                        differences.add(new BlueprintDifference(
                                originalScreen.name,
                                originalScreen.uniqueId,
                                BlueprintDifferenceType.DELETED
                        ));
                        originalScreen.components.forEach(originalComponent -> {
                            differences.add(new BlueprintDifference(
                                    originalComponent.name,
                                    originalComponent.uniqueId,
                                    BlueprintDifferenceType.DELETED
                            ));
                        });
                    }
                });
            } else {
                // A module with no counterpart takes its whole subtree with it: the module, every
                // screen and every component become DELETED.
                differences.add(new BlueprintDifference(
                        originalModule.name,
                        originalModule.id,
                        BlueprintDifferenceType.DELETED
                ));
                originalModule.screens.stream().forEach(originalScreen -> {
                    differences.add(new BlueprintDifference(
                            originalScreen.name,
                            originalScreen.uniqueId,
                            BlueprintDifferenceType.DELETED
                    ));
                    originalScreen.components.forEach(originalComponent -> {
                        differences.add(new BlueprintDifference(
                                originalComponent.name,
                                originalComponent.uniqueId,
                                BlueprintDifferenceType.DELETED
                        ));
                    });
                });
            }
        });
    }

    /**
     * Mirrors the first pass but only emits ADDED; items that match are skipped here because the
     * first pass already recorded them. Example: if the modified module M has screens S1 and S3
     * and the original M only S1, this pass adds S3 and each of its components as ADDED and
     * nothing for M or S1.
     */
    private void identifyAddedObjects(OmXml originalModel, OmXml modifiedModel) {
        modifiedModel.modules.stream().forEach(modifiedModule -> {
            Optional<Module> optionalOriginalModule = originalModel.modules.stream()
                    .filter(filterById(modifiedModule.id))
                    .findFirst();
            if (optionalOriginalModule.isPresent()) {
                Module originalModule = optionalOriginalModule.get();
                modifiedModule.screens.stream().forEach(modifiedScreen -> {
                    Optional<Screen> optionalOriginalScreen = originalModule.screens.stream()
                            .filter(filterByUniqueId(modifiedScreen.uniqueId)).findFirst();
                    if (optionalOriginalScreen.isPresent()) {
                        Screen originalScreen = optionalOriginalScreen.get();
                        modifiedScreen.components.stream().forEach(modifiedComponent -> {
                            Optional<Component> optionalOriginalComponent = originalScreen.components.stream()
                                    .filter(originalComponent -> modifiedComponent.uniqueId.equals(originalComponent.uniqueId))
                                    .findFirst();
                            // A component is ADDED only when no component with the same uniqueId
                            // exists in the matched original screen.
                            if (!optionalOriginalComponent.isPresent()) {
                                differences.add(new BlueprintDifference(
                                        modifiedComponent.name,
                                        modifiedComponent.uniqueId,
                                        BlueprintDifferenceType.ADDED
                                ));
                            }
                        });
                    } else {
                        differences.add(new BlueprintDifference(
                                modifiedScreen.name,
                                modifiedScreen.uniqueId,
                                BlueprintDifferenceType.ADDED
                        ));
                        modifiedScreen.components.stream().forEach(modifiedComponent -> {
                            differences.add(new BlueprintDifference(
                                    modifiedComponent.name,
                                    modifiedComponent.uniqueId,
                                    BlueprintDifferenceType.ADDED
                            ));
                        });
                    }
                });
            } else {
                // A module new in the modified model brings its whole subtree: the module, its
                // screens and their components are all ADDED.
                differences.add(new BlueprintDifference(
                        modifiedModule.name,
                        modifiedModule.id,
                        BlueprintDifferenceType.ADDED
                ));
                modifiedModule.screens.stream().forEach(modifiedScreen -> {
                    differences.add(new BlueprintDifference(
                            modifiedScreen.name,
                            modifiedScreen.uniqueId,
                            BlueprintDifferenceType.ADDED
                    ));
                    modifiedScreen.components.stream().forEach(modifiedComponent -> {
                        differences.add(new BlueprintDifference(
                                modifiedComponent.name,
                                modifiedComponent.uniqueId,
                                BlueprintDifferenceType.ADDED
                        ));
                    });
                });
            }
        });
    }

    /**
     * The id being searched for is the receiver of equals, so a module whose id is null never
     * matches.
     */
    private Predicate<? super Module> filterById(String originalId) {
        return module -> originalId.equals(module.id);
    }

    /**
     * Same rule for screens: a screen whose uniqueId is null never matches.
     */
    private Predicate<? super Screen> filterByUniqueId(String originalUniqueId) {
        return screen -> originalUniqueId.equals(screen.uniqueId);
    }

    /**
     * The version id names the file: id "v2" reads modelPath/v2.json. A missing file or JSON that
     * does not map to OmXml throws an IOException.
     */
    private OmXml getModel(BlueprintVersion version) throws IOException {
        return ObjectMapper.getMapper().readValue(
                modelPath.resolve(version.getId() + ".json").toFile(),
                OmXml.class
        );
    }

    /**
     * Hashes are compared as exact strings: "h1" against "h1" gives NOCHANGE, anything else
     * UPDATED. The original hash must not be null, since equals is called on it.
     */
    private BlueprintDifferenceType determineNoChangeOrUpdated(String originalHash, String modifiedHash) {
        return originalHash.equals(modifiedHash) ? BlueprintDifferenceType.NOCHANGE : BlueprintDifferenceType.UPDATED;
    }
}
