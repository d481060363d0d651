/*
 * Turns table rows written as pipe-delimited strings into a list of trimmed cell lists, one list
 * per row.
 */
package josf.model.gherkin.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListOfListsTable extends StepArgument {
  public List<List<String>> value = new ArrayList<>();


  public void transform(JsonArray table) {
    table.forEach(row -> {
      // "| a | b |" splits into "", " a ", " b "; blank parts are dropped below, leaving [a, b],
      // and an empty middle cell is dropped as well.
      List<String> columns = Arrays.asList(row.toString().split("\\|"));
      List<String> array = new ArrayList<>();
      columns.forEach(cell -> {
        if (cell.trim().length() > 0) {
          array.add(cell.trim());
        }
      });
      value.add(array);
    });
  }
}
