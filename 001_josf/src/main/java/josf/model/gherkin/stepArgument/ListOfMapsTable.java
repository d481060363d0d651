/*
 * Reads a pipe-delimited table whose first row names the columns and turns each later row into a
 * map from header to cell. The header list and the first-row flag live in one-element holders so
 * the lambdas can update them. A table with only a header row yields an empty list.
 */
package josf.model.gherkin.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListOfMapsTable extends StepArgument {
  public List<Map<String, String>> value = new ArrayList<>();

  public void transform(JsonArray table) {

    final boolean[] headerAdded = { false };
    final List<String> headerValues = new ArrayList<>();
    table.forEach(row -> {

      Map<String, String> map = new HashMap<>();

      if (!headerAdded[0]) {
        List<String> headers = Arrays.asList(row.toString().split("\\|"));
        headers.forEach(header -> {
          if (header.trim().length() > 0) {
            headerValues.add(header.trim());
          }
        });
      } else {
        List<String> columns = Arrays.asList(row.toString().split("\\|"));
        final int[] colIndex = { 0 };
        // Non-blank cells are matched to headers by position, and blank cells do not advance the
        // index: with headers [name, age], the row "| | 30 |" maps name to 30. A row with more
        // cells than headers throws IndexOutOfBoundsException.
        columns.forEach(column -> {
          if (column.trim().length() > 0) {
            map.put(headerValues.get(colIndex[0]++), column.trim());
          }
        });
        value.add(map);
      }
      // The flag is set after every row, so only the first row is read as headers.
      headerAdded[0] = true;

    });

  }
}
