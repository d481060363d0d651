/*
 * Holds a whole project in memory as maps of its parts, plus settings and environment lists.
 * Lombok generates a getter for every field, and code that fills the model reaches the maps
 * through those getters, as the OmNext adapter does with the page object map.
 */
package josf.adapters;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import josf.model.apiModelling.Host;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.base.Playbook;
import josf.model.base.TraditionalTestCase;
import josf.model.datadriven.DataDrivenStorage;
import josf.model.environments.EnvironmentVariableModel;
import josf.model.environments.EnvironmentsModel;
import josf.model.environments.VariablesModel;
import josf.model.gherkin.Feature;
import josf.model.gherkin.StepDefinition;
import josf.model.pageObjects.PageObjectModel;
import josf.model.settings.WebDriversConfig;
import josf.storage.workspace.ProjectModel;

import lombok.Getter;

/**
 * In memory instance of an entire Josf project
 */
@Getter
public class JosfModel {

    ProjectModel project;
    WebDriversConfig webDriversConfig; //drivers state
    /**
     * Created inline like stepDefinitionMap, so every map starts empty, while project,
     * webDriversConfig and the three environment lists stay null until assigned.
     */
    Map<Path, File> certificateMap = new HashMap<>();

    List<EnvironmentsModel> environments;
    List<VariablesModel> variables;

    List<EnvironmentVariableModel> environmentVariableValues;

    Map<Path, Host> hostMap;
    Map<Path, Resource> resourceMap;
    Map<Path, Request> requestMap;

    /**
     * Keyed by String rather than Path; the OmNext adapter stores the string form of each page
     * object path here.
     */
    Map<String, PageObjectModel> pageObjectModelMap;

    Map<Path, Playbook> playbookMap;
    Map<Path, File> fileRepositoryMap;
    Map<Path, DataDrivenStorage> datadrivenStorageMap;

    //==== BDD
    Map<Path, TraditionalTestCase> testCaseMap;
    Map<Path, Feature> featureMap;
    Map<Path, StepDefinition> stepDefinitionMap = new HashMap<>();

    /**
     * Only creates the maps; no setters are generated, so the remaining fields can be assigned
     * only from code in this package.
     */
    public JosfModel() {
        featureMap = new HashMap<>();
        testCaseMap = new HashMap<>();
        datadrivenStorageMap = new HashMap<>();
        fileRepositoryMap = new HashMap<>();
        playbookMap = new HashMap<>();
        pageObjectModelMap = new HashMap<>();
        requestMap = new HashMap<>();
        resourceMap = new HashMap<>();
        hostMap = new HashMap<>();
    }
}
