/*
 * Builds a map from two-cell pipe-delimited rows, first cell to second.
 */
package nl.sellavik.models.gherkin.stepDefinition.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.HashMap;
import java.util.Map;

public class MapTable extends StepArgument {

    public Map<String, String> value = new HashMap<>();

    public void transform(JsonArray table) {
        table.forEach(mapEntry -> {
            String[] keyValue = mapEntry.toString().split("\\|");
            // Splitting "| k | v |" gives ["", " k ", " v "]; a row with fewer than two cells
            // throws ArrayIndexOutOfBoundsException, and a repeated key overwrites.
            value.put(keyValue[1].trim(), keyValue[2].trim());
        });
    }

}
