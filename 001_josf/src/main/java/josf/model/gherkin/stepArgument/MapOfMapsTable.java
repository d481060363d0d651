/*
 * Reads a pipe-delimited table whose first row holds column headers. Each later row's first
 * non-blank cell becomes a key, mapped to a map from header to that row's remaining cells. With
 * the header row "| | x | y |", the blank corner is skipped, giving headers [x, y]; the row "| r1
 * | 1 | 2 |" then becomes r1 -> {x=1, y=2}.
 */
package josf.model.gherkin.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapOfMapsTable extends StepArgument {
  public Map<String, Map<String, String>> value = new HashMap<>();

  public void transform(JsonArray table) {

    final List<String> headerValues = new ArrayList<>();
    boolean[] headerAdded = { false };
    table.forEach(row -> {
      // The key is reset for each row so that no value carries over from the previous row.
      final String[] key = { "" };
      if (!headerAdded[0]) {
        List<String> columns = Arrays.asList(row.toString().split("\\|"));
        columns.forEach(cell -> {
          if (cell.trim().length() > 0) {
            headerValues.add(cell.trim());
          }
        });
        headerAdded[0] = true;
      } else {
        boolean[] keyFound = { false };
        Map<String, String> map = new HashMap<>();
        List<String> columns = Arrays.asList(row.toString().split("\\|"));
        final int[] colIndex = { 0 };
        // Blank cells are skipped both before and after the key, and colIndex advances only on
        // stored cells; more value cells than headers throws IndexOutOfBoundsException.
        columns.forEach(cell -> {
          if (!keyFound[0]) {
            if (cell.trim().length() > 0) {
              key[0] = cell.trim();
              keyFound[0] = true;
            }
          } else {
            if (cell.trim().length() > 0) {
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
