/*
 * Converts an OmNext export, parsed by the shared Jackson mapper into the OmXml model, into page
 * object models for a Josf project. Calls go init, one of the from methods, adapt, then
 * getPageObjects: from sets the input, adapt builds a fresh JosfModel from it, and getPageObjects
 * reads that model's page object map, so calling it before adapt fails on the null output. Each
 * screen becomes a page object model and each titled component becomes a page object with one
 * locator strategy.
 */
package josf.adapters.omnext;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import josf.adapters.JosfModel;
import josf.adapters.omnext.models.Component;
import josf.adapters.omnext.models.OmXml;
import josf.adapters.omnext.models.Property;
import josf.adapters.omnext.models.Screen;
import josf.model.pageObjects.PageObject;
import josf.model.pageObjects.PageObjectModel;
import josf.model.testStep.TestObject;
import josf.util.BlueprintUtils;
import josf.util.Logger;
import josf.util.ObjectMapper;

public class OmNextAdapter {

    /**
     * Set by the last from call; adapt reads it and sorts its lists in place.
     */
    private OmXml input;
    /**
     * Replaced on each adapt call, so a second adapt discards the earlier result.
     */
    private JosfModel output;
    Logger logger = Logger.getLogger(OmNextAdapter.class.getSimpleName());


    private OmNextAdapter() {
    }

    /**
     * Receives the OmNextDocument represented in an internal OmXml structure
     * and generates a JosfModel representing a Josf project containing
     * Page Objects
     */
    public OmNextAdapter adapt() {
        output = new JosfModel(); //this is the output

        //omnext project contains several modules and we consider them as folders
        input.modules.sort(Comparator.comparing(i -> i.id));

        // Read once for the whole export; generateStrategies compares it with OutSystems, and the
        // default empty value selects the generic locator style.
        String technology = BlueprintUtils.getPropertyFromList(input.properties, "technology", "");

        input.modules.forEach((module) -> {
            logger.trace(" # " + module.name);
            // Sorting modules by id and screens and components by uniqueId keeps the order of each
            // object list stable across runs, while the ids themselves are random UUIDs.
            module.screens.sort(Comparator.comparing(i->i.uniqueId));
            module.screens.forEach((screen -> {
                logger.trace(" ### " + screen.name);

                PageObjectModel pageObjectModel = new PageObjectModel();
                pageObjectModel.setTitle(screen.name);
                pageObjectModel.setId(UUID.randomUUID().toString()); //new po
                pageObjectModel.setForeignKey(screen.uniqueId); //remember the foreign key

                List<PageObject> objectList = new ArrayList<>(); //generate a list for page objects
                screen.components.sort(Comparator.comparing(i-> i.uniqueId));
                screen.components.forEach(screenComponent -> {
                    PageObject pageObject = new PageObject();
                    pageObject.setId(UUID.randomUUID().toString()); //new po
                    pageObject.setForeignKey(screenComponent.uniqueId); //remember the foreign key
                    pageObject.setObjectType(screenComponent.type);
                    //PageObject Title
                    if (getPageObjectTitle(screenComponent) == null) return; //Skips elements without a title
                    // An empty Label makes the title the component name, so only components with
                    // an empty label and a null name are skipped.
                    pageObject.setTitle(getPageObjectTitle(screenComponent));
                    pageObject.setIndex("1"); //defaults to one
                    pageObject.setTestObjects(generateStrategies(module, screen, screenComponent, technology));
                    objectList.add(pageObject);
                });

                pageObjectModel.setObjectList(objectList);
                // For module Sales and screen id " s1 " the key is page-objects/Sales/s1 with the
                // platform separator; screens that produce the same key overwrite each other, and
                // the later one in sorted order remains.
                Path path = Paths.get("page-objects", module.name,
                        pageObjectModel.getForeignKey().trim());
                output.getPageObjectModelMap().put(path.toString(), pageObjectModel);
            }));
        });

        return this;
    }

    /**
     * Prefixes a non-empty Label with the component type, so type Button and Label Save give
     * "Button: Save", and an empty type leaves just "Save".
     */
    private String getPageObjectTitle(Component screenComponent) {
        String label = getPropertyValueByName(screenComponent.properties, "Label");
        if (label.length() > 0) {
            String type = screenComponent.type;
            if (type.length() > 0) {
                label = type + ": " + label;
            }
            return label;
        } else {
            // In a page object screen component Input might not have a label but a name
            return screenComponent.name;
        }
    }

    /**
     * Returns a one-element list holding a raw TestObject whose locator depends on the technology
     * and, in the generic style, on the lowercased component type.
     */
    private List<TestObject> generateStrategies(josf.adapters.omnext.models.Module module, Screen screen, Component screenComponent, String technology) {
        List<TestObject> strategies = new ArrayList<>();
        TestObject strategy = new TestObject();
        strategy.type = "raw";
        // OutSystems locators match on partial id, using the Identifier property or, when it is
        // empty, the component name.
        if(technology.equals("OutSystems")){
            String identifier = getPropertyValueByName(screenComponent.properties, "Identifier");
            if(identifier == null || identifier.isEmpty())
                strategy.object = "partialID=" + screenComponent.name;
            else
                strategy.object = "partialID=" + identifier;
            strategies.add(strategy);
        } else {
                // omnext default tech
                String identifier = getPropertyValueByName(screenComponent.properties, "Identifier");
                //TODO: relate to official names
                switch (screenComponent.type.toLowerCase()) {
                    case "textbox": case "datepicker": case "radiobuttongroup":
                        strategy.object = String.format("xpath=//*[contains(@class,'%1$s ')]//*[self::input or self::textarea or self::*[@contenteditable]]", identifier);
                        break;
                    case "checkbox":
                        // Targets a checkbox input that is a direct child of an element whose
                        // class contains the identifier followed by a space.
                        strategy.object = String.format("//*[contains(@class, '%1$s ')]/*[self::input and @type='checkbox']", identifier);
                        break;
                    // Buttons and every unlisted type share the className locator; with no
                    // Identifier property the result is just "className=".
                    case "button":
                    default:
                        strategy.object = String.format("className=%1$s", identifier); //like every other component
                }
                strategies.add(strategy);
        }
        return strategies;
    }

    //finds a property by name and returns it´s value, if not founds nothing then returns empty
    private String getPropertyValueByName(List<Property> list, String name) {
        // Takes the first property with that name; calling equals on the searched name means
        // properties with a null name are passed over without error.
        Optional<Property> value = list.stream().filter(property -> name.equals(property.name)).findFirst();
        if (value.isPresent())
            return value.get().value;
        return "";
    }

    public static OmNextAdapter init() {
        return new OmNextAdapter();
    }

    /**
     * If parsing fails, an UncheckedIOException is thrown, and adapt() on a null input throws.
     */
    public OmNextAdapter from(String raw) {
        try {
            input = ObjectMapper.getMapper().readValue(raw, OmXml.class);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /**
     * Reads through the file form of the path; read and parse failures alike become
     * UncheckedIOException.
     */
    public OmNextAdapter from(Path path) {
        try {
            input = ObjectMapper.getMapper().readValue(path.toFile(), OmXml.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public OmNextAdapter from(File file) {
        try {
            input = ObjectMapper.getMapper().readValue(file, OmXml.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /**
     * Returns the map filled by the last adapt call, keyed by the page object path strings built
     * there.
     */
    public Map<String, PageObjectModel> getPageObjects(){
        return output.getPageObjectModelMap();
    }

}
