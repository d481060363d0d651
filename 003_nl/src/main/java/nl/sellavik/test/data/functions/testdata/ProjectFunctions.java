/*
 * Looks up the current context's project in the application workspace and returns its location
 * with the platform file separator replaced by "/", so "C:\work\p" becomes "C:/work/p".
 */
package nl.sellavik.test.data.functions.testdata;

import java.io.File;

import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

import webApp.Starter;

/**
 * The Class ProjectFunctions.
 */
public class ProjectFunctions extends FunctionalTestData {

    public ProjectFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Returns the path of the project on your machine.", name = "${getProjectPath()}")

    public String getProjectPath() {
        return Starter.getWorkspace().getProject(getCtx().getProjectId()).getLocation().replace(File.separator, "/");
    }

}
