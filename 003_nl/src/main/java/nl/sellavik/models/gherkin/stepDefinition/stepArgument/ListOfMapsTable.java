/*
 * Reads the first table row as column headers and turns every later row into a map from header to
 * cell value, appending the maps in row order. Rows are pipe-delimited text and blank cells are
 * skipped.
 */
package nl.sellavik.models.gherkin.stepDefinition.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListOfMapsTable extends StepArgument {

    public List<Map<String, String>> value = new ArrayList<>();

    public void transform(JsonArray table) {
        // One-element array so the lambda can flip the flag; a plain local would have to be
        // effectively final.
        boolean[] headerAdded = {false};
        List<String> headerValues = new ArrayList<>();

        table.forEach(row -> {
            Map<String, String> map = new HashMap<>();

            if (!headerAdded[0]) {
                List<String> headers = Arrays.asList(row.toString().split("\\|"));
                headers.forEach(header -> {
                    if (header.trim().length() > 0) {
                        headerValues.add(header.trim());
                    }
                });
            }
            else {
                List<String> columns = Arrays.asList(row.toString().split("\\|"));
                int colIndex[] = {0};
                columns.forEach(column -> {
                    if (column.trim().length() > 0) {
                        // The i-th non-blank cell goes to the i-th header, so "| bob | 3 |" under
                        // "| name | age |" gives {name=bob, age=3}; more cells than headers throws
                        // IndexOutOfBoundsException, and a blank cell shifts later values onto
                        // earlier headers.
                        map.put(headerValues.get(colIndex[0]++), column.trim());
                    }
                });
                value.add(map);
            }
            headerAdded[0] = true;
        });
    }

}
