/*
 * Turns each single-cell pipe row into one trimmed entry of a string list.
 */
package josf.model.gherkin.stepArgument;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class ListTable extends StepArgument {
  public List<String> value = new ArrayList<>();

  public void transform(JsonArray table) {
    table.forEach(listEntry -> {
      // Index 1 is the first cell, because the leading pipe leaves an empty part at index 0: "|
      // apple |" gives "apple".
      value.add(listEntry.toString().split("\\|")[1].trim());
    });
  }
}
