/*
 * Turns each pipe-delimited row into a map entry whose key is the first non-blank cell and whose
 * value lists the remaining non-blank cells.
 */
package josf.model.gherkin.stepArgument;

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
      boolean[] keyFound = { false };
      final String[] key = { "" };
      List<String> array = new ArrayList<>();
      List<String> columns = Arrays.asList(row.toString().split("\\|"));

      // "| fruits | apple | pear |" yields fruits -> [apple, pear]. Blank cells are skipped. A
      // repeated key replaces the earlier row, and HashMap keeps no row order.
      columns.forEach(cell -> {
        if (cell.trim().length() > 0) {
          if (!keyFound[0]) {
            key[0] = cell.trim();
            keyFound[0] = true;
          } else {
            array.add(cell.trim());
          }
        }
      });
      value.put(key[0], array);
    });
  }
}
