/*
 * Base type for Gherkin step arguments built from JSON. fromJson checks that the object has a
 * value array and an integer type, picks the table class for type 0 to 5, stamps the type on it
 * and lets its transform parse the rows. Each table class keeps its parsed result in its own value
 * field.
 */
package nl.sellavik.models.gherkin.stepDefinition.stepArgument;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public class StepArgument {

    /**
     * Each subclass declares its own value field, which hides this one; read through a
     * StepArgument reference this field stays null, so callers need the concrete type to get the
     * parsed table.
     */
    public Object value;

    public int type; //0: listTable, 1: mapTable, 2: listOfListsTable, 3: listOfMapsTable, 4: mapOfListsTable, 5: mapOfMapsTable

    public static StepArgument fromJson(JsonObject stepArgument) {
        if (stepArgument.getJsonArray("value") == null) {
            throw new IllegalArgumentException("missing property named `value`");
        }
        // Both checks run before the type is unboxed, so a missing type gives
        // IllegalArgumentException rather than NullPointerException.
        if (stepArgument.getInteger("type") == null) {
            throw new IllegalArgumentException("missing property named `type`");
        }
        StepArgument newStepArgument = null;
        int type = stepArgument.getInteger("type");
        JsonArray value = stepArgument.getJsonArray("value");

        // On each branch the type is set before transform, which fills the fresh instance's value.
        if (type == 0) {
            ListTable newListTable = new ListTable();
            newListTable.type = type;
            newListTable.transform(value);
            return newListTable;
        }
        else if (type == 1) {
            MapTable newMapTable = new MapTable();
            newMapTable.type = type;
            newMapTable.transform(value);
            return newMapTable;
        }
        else if (type == 2) {
            ListOfListsTable listOfListsTable = new ListOfListsTable();
            listOfListsTable.type = type;
            listOfListsTable.transform(value);
            return listOfListsTable;
        }
        else if (type == 3) {
            ListOfMapsTable listOfMapsTable = new ListOfMapsTable();
            listOfMapsTable.type = type;
            listOfMapsTable.transform(value);
            return listOfMapsTable;
        }
        else if (type == 4) {
            MapOfListsTable mapOfListsTable = new MapOfListsTable();
            mapOfListsTable.type = type;
            mapOfListsTable.transform(value);
            return mapOfListsTable;
        }
        else if (type == 5) {
            MapOfMapsTable mapOfMapsTable = new MapOfMapsTable();
            mapOfMapsTable.type = type;
            mapOfMapsTable.transform(value);
            return mapOfMapsTable;
        }
        // Any type outside 0 to 5 returns null rather than throwing, so callers must check the
        // result.
        return newStepArgument;
    }

}
