/*
 * Turns two-cell pipe rows into key-value map entries.
 */
package josf.model.gherkin.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.HashMap;
import java.util.Map;

public class MapTable extends StepArgument {
  public Map<String, String> value = new HashMap<>();

  public void transform(JsonArray table) {
    table.forEach(mapEntry -> {
      String[] keyValue = mapEntry.toString().split("\\|");
      // Parts 1 and 2 are the two cells after the empty leading part: "| color | red |" maps color
      // to red. A repeated key keeps the last value.
      value.put(keyValue[1].trim(), keyValue[2].trim());
    });
  }

}
