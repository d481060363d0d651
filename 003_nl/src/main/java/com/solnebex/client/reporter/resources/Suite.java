package com.solnebex.client.reporter.resources;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named group of test cases that may hold child suites, submitted as a tree.
 */
public class Suite {

    private final String name;

    private final List<Suite> suites = new ArrayList<>();

    private final List<TestCase> testCases = new ArrayList<>();

    public Suite(String name) {
        this.name = name;
    }

    public List<Suite> getSuites() {
        // The live list is returned, so changes made through it show up in the JSON.
        return suites;
    }

    public List<TestCase> getTestCases() {
        return testCases;
    }

    public Suite addSuite(Suite suite) {
        suites.add(suite);

        // Returns this, so suites and test cases can be added in a chain.
        return this;
    }

    public Suite addTestCase(TestCase testCase) {
        testCases.add(testCase);

        return this;
    }

    /**
     * Child suites and test cases are written in the order they were added.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put("name", name);

        JSONArray suiteArray = new JSONArray();
        suites.forEach(suite -> suiteArray.put(suite.toJsonObject()));
        // Empty lists are still written as empty arrays and are never left out.
        json.put("suites", suiteArray);

        JSONArray testCaseArray = new JSONArray();
        testCases.forEach(testCase -> testCaseArray.put(testCase.toJsonObject()));
        json.put("test_cases", testCaseArray);

        return json;
    }
}
