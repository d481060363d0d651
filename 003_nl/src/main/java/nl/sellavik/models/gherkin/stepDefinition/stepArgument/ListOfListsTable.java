/*
 * Converts each JSON table row, read as pipe-delimited text, into a list of its trimmed non-blank
 * cells, appending one list per row; for example "| a |  | b |" becomes [a, b].
 */
package nl.sellavik.models.gherkin.stepDefinition.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListOfListsTable extends StepArgument {

    public List<List<String>> value = new ArrayList<>();

    public void transform(JsonArray table) {
        table.forEach(row -> {
            // Blank cells are dropped, so an empty cell shifts later cells left instead of leaving
            // a gap.
            List<String> columns = Arrays.asList(row.toString().split("\\|"));
            List<String> array = new ArrayList<>();
            columns.forEach(cell -> {
                if (cell.trim().length() > 0) {
                    array.add(cell.trim());
                }
            });
            value.add(array);        });
    }

}
