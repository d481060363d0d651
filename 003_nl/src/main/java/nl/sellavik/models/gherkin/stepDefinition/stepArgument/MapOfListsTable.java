/*
 * Turns each pipe-delimited row into a map entry whose key is the first non-blank cell and whose
 * value lists the remaining non-blank cells, e.g. "| k | 1 | 2 |" gives k -> [1, 2].
 */
package nl.sellavik.models.gherkin.stepDefinition.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapOfListsTable extends StepArgument {

    public Map<String, List<String>> value = new HashMap<>();

    public void transform(JsonArray table) {
        table.forEach(row -> {
            boolean keyFound[] = {false};
            String key[] = {""};
            List<String> array = new ArrayList<>();

            List<String> columns = Arrays.asList(row.toString().split("\\|"));
            columns.forEach(cell -> {
                if (cell.trim().length() > 0) {
                    if (!keyFound[0]) {
                        key[0] = cell.trim();
                        keyFound[0] = true;
                    }
                    else {
                        array.add(cell.trim());
                    }
                }
            });
            // A row with no non-blank cells is stored under the empty key, and a repeated key
            // replaces the earlier row's list.
            value.put(key[0], array);
        });
    }

}
