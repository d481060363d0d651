/*
 * Turns a two-dimensional table into nested maps. The first row gives column headers, and each
 * later row becomes an entry keyed by its first non-blank cell whose value maps headers to the
 * row's remaining cells. Rows arrive as pipe-delimited text and blank cells are skipped.
 */
package nl.sellavik.models.gherkin.stepDefinition.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapOfMapsTable extends StepArgument {

    public Map<String, Map<String, String>> value = new HashMap<>();

    public void transform(JsonArray table) {
        List<String> headerValues = new ArrayList<>();
        boolean headerAdded[] = {false};
        table.forEach(row -> {
            String key[] = {""};
            if (headerAdded[0] == false) {
                List<String> columns = Arrays.asList(row.toString().split("\\|"));
                columns.forEach(cell -> {
                    if (cell.trim().length() > 0) {
                        // Every non-blank header cell is kept, including the top-left one: "| | a
                        // | b |" then "| x | 1 | 2 |" gives x -> {a=1, b=2}, but with "| id | a |
                        // b |" the values land under id and a.
                        headerValues.add(cell.trim());
                    }
                });
                headerAdded[0] = true;
            }
            else {
                boolean keyFound[] = {false};
                Map<String, String> map = new HashMap<>();

                List<String> columns = Arrays.asList(row.toString().split("\\|"));
                int colIndex[] = {0};
                columns.forEach(cell -> {
                    if (keyFound[0] == false) {
                        if (cell.trim().length() > 0) {
                            // Leading blank cells are skipped until the row key is found.
                            key[0] = cell.trim();
                            keyFound[0] = true;
                        }
                    }
                    else {
                        if (cell.trim().length() > 0) {
                            // The counter starts at header index 0 and advances only on non-blank
                            // cells; a row with more value cells than headers throws
                            // IndexOutOfBoundsException.
                            String headerValue = headerValues.get(colIndex[0]);
                            colIndex[0]++;
                            map.put(headerValue, cell.trim());
                        }
                    }
                });
                // A repeated row key replaces the earlier row's map.
                value.put(key[0], map);
            }
        });
    }

}
