/*
 * Builds a typed table argument from a JSON object that holds an integer type and an array of
 * pipe-delimited rows. fromJson creates the subclass for the type, records the type on it, and
 * lets its transform fill the subclass's own value field. That field hides the Object value
 * declared here, so reading value through a StepArgument reference sees this base field, which
 * fromJson leaves unset.
 */
package josf.model.gherkin.stepArgument;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class StepArgument {
  public Object value;
  /**
   * Table kind as dispatched in fromJson: 0 list, 1 map, 2 list of lists, 3 list of maps, 4 map of
   * lists, 5 map of maps.
   */
  public int type;

  public static StepArgument fromJson(JsonObject stepArgument) {
    if ("".equals(stepArgument.getJsonArray("value").toString())) {
      throw new IllegalArgumentException("missing property named `value`");
    }

    if ("".equals(stepArgument.getInteger("type").toString())) {
      throw new IllegalArgumentException("missing property named `type`");
    }

    StepArgument newStepArgument = null;
    int type = stepArgument.getInteger("type");
    JsonArray value = stepArgument.getJsonArray("value");

    // Each branch sets type before calling transform, so the result carries the code it was built
    // from; for example, type 3 yields a ListOfMapsTable whose type is 3.
    if (type == 0) {
      ListTable newListTable = new ListTable();
      newListTable.type = type;
      newListTable.transform(value);
      return newListTable;
    }

    if (type == 1) {
      MapTable newMapTable = new MapTable();
      newMapTable.type = type;
      newMapTable.transform(value);
      return newMapTable;
    }

    if (type == 2) {
      ListOfListsTable listOfListsTable = new ListOfListsTable();
      listOfListsTable.type = type;
      listOfListsTable.transform(value);
      return listOfListsTable;
    }

    if (type == 3) {
      ListOfMapsTable listOfMapsTable = new ListOfMapsTable();
      listOfMapsTable.type = type;
      listOfMapsTable.transform(value);
      return listOfMapsTable;
    }

    if (type == 4) {
      MapOfListsTable mapOfListsTable = new MapOfListsTable();
      mapOfListsTable.type = type;
      mapOfListsTable.transform(value);
      return mapOfListsTable;
    }
    if (type == 5) {
      MapOfMapsTable mapOfMapsTable = new MapOfMapsTable();
      mapOfMapsTable.type = type;
      mapOfMapsTable.transform(value);
      return mapOfMapsTable;
    }
    // A type outside 0 to 5 returns null rather than throwing.
    return newStepArgument;
  }
}
