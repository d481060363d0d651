/*
 * Builds a flat list from the first cell of each pipe-delimited row.
 */
package nl.sellavik.models.gherkin.stepDefinition.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class ListTable extends StepArgument {

    public List<String> value = new ArrayList<>();

    public void transform(JsonArray table) {
        // Splitting "| a |" gives ["", " a "], so index 1 is the first cell; later cells are
        // ignored.
        table.forEach(listEntry -> value.add(listEntry.toString().split("\\|")[1].trim()));
    }

}
