package com.solnebex.client.reporter.resources;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One test result inside a suite. The id is chosen by the client and is used again to attach
 * files to this result after submission.
 */
public class TestCase {

    private final String id;

    private final String name;

    private final String description;

    private final Status status;

    /**
     * Duration in milliseconds.
     */
    private final int duration;

    private final List<String> instructions;

    public TestCase(String id, String name, String description, Status status, int duration, List<String> instructions) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.status = status;
        this.duration = duration;
        // A null instruction list becomes an empty one, which is written as [].
        this.instructions = instructions != null ? instructions : new ArrayList<>();
    }

    /**
     * A null description is left out of the JSON.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null id or name is left out.
        json.put("id", id);
        json.put("name", name);
        if (description != null) {
            json.put("description", description);
        }
        // Status must not be null, or value() throws a NullPointerException.
        json.put("status", status.value());
        // Written as milliseconds, so 2500 stands for two and a half seconds.
        json.put("duration", duration);
        json.put("instructions", new JSONArray(instructions));

        return json;
    }
}
