/*
 * Turns a JSON object or array into a template: each leaf value is swapped for a random UUID
 * string and recorded as a parameter with its dotted path, and toString swaps the UUIDs back for
 * ${path} variables. The one- and two-flag constructors decode the text, walk it with handleValue,
 * handleJsonObject and handleJsonArray, which call each other recursively and change the decoded
 * tree in place, then shorten the parameter paths. The constructor taking two JSON strings instead
 * loads a document that already holds placeholders together with its saved parameter list,
 * skipping the walk. By default each array is cut to its first element before the walk, so one
 * parameter stands for all its elements.
 */
package josf.contentParameterized;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class JSONParameterized {
    private Object _jsonParameterized;

    private ContentParameterCollection _parameterCollection;

    /**
     * When true, every non-empty array is cut to its first element during the walk.
     */
    private boolean _minimizeArrays;

    public JSONParameterized(String jsonString) {
        _minimizeArrays = true;
        _parameterCollection = new ContentParameterCollection();

        initialize(jsonString);
    }

    public JSONParameterized(String jsonString, boolean minimizeArrays) {
        _minimizeArrays = minimizeArrays;
        _parameterCollection = new ContentParameterCollection();

        initialize(jsonString);
    }

    public JSONParameterized(String jsonStringParameterized, String jsonStringContentParameterCollection) {
        _jsonParameterized = Json.decodeValue(jsonStringParameterized);
        _parameterCollection = new ContentParameterCollection(jsonStringContentParameterCollection);
    }

    /**
     * Returns null when the root is an array; toJsonArray does the reverse.
     */
    public JsonObject toJsonObject() {
        if (_jsonParameterized instanceof JsonObject) {
            return (JsonObject) _jsonParameterized;
        }
        return null;
    }

    public JsonArray toJsonArray() {
        if (_jsonParameterized instanceof JsonArray) {
            return (JsonArray) _jsonParameterized;
        }
        return null;
    }

    public List<ContentParameter> getParameters() {
        return _parameterCollection.getParameters();
    }

    /**
     * Unlike toString, this keeps the UUID placeholders and encodes without pretty printing.
     */
    public String getGuified() {
        return Json.encode(_jsonParameterized);
    }

    @Override
    public String toString() {
        String jsonString;
        // Any root that is not an array is treated as an object.
        if (_jsonParameterized instanceof JsonArray) {
            jsonString = ((JsonArray) _jsonParameterized).encodePrettily();
        } else {
            jsonString = ((JsonObject) _jsonParameterized).encodePrettily();
        }

        // Placeholder UUIDs are swapped back for "${path}" parameters, or for the original value
        // where the parameter is not to be replaced. Strings keep their quotes
        // around the parameter; for numbers, booleans and null the quotes are removed along with
        // the UUID, so the output text is not quoted there.
        for (var parameter : getParameters()) {
            if (parameter.replace) {
                if (parameter.isString()) {
                    jsonString = jsonString.replace(parameter.getUuid().toString(), parameter.getJosfParameter());
                } else {
                    jsonString = jsonString.replace("\"" + parameter.getUuid().toString() + "\"",
                            parameter.getJosfParameter());
                }
            } else {
                // A kept value such as "${user}" is encoded back with its quotes, restoring the
                // original text.
                jsonString = jsonString.replace("\"" + parameter.getUuid().toString() + "\"",
                        Json.encode(parameter.getOriginalValue()));
            }
        }

        return jsonString;
    }

    private void initialize(String jsonString) {
        // Decoded here only to tell an array from an object; a fresh instance is then built. Root
        // arrays start their paths at "Root", while objects start at null so top-level keys begin
        // the path.
        Object json = Json.decodeValue(jsonString);

        if (json instanceof JsonArray) {
            _jsonParameterized = new JsonArray(jsonString);

            handleValue(_jsonParameterized, "Root");
        } else {
            _jsonParameterized = new JsonObject(jsonString);

            handleValue(_jsonParameterized, null);
        }

        _parameterCollection.minimizePaths();
    }

    private void handleValue(Object value, String currentpath) throws UnsupportedOperationException {
        if (value instanceof JsonObject) {
            handleJsonObject((JsonObject) value, currentpath);

        } else if (value instanceof JsonArray) {
            handleJsonArray((JsonArray) value, currentpath);
        } else {
            // Reached by a scalar root such as "42", which cannot be parameterized.
            throw new UnsupportedOperationException("Json has unsupportedNode: " + value);
        }
    }

    private void handleJsonObject(JsonObject jsonObject, String currentPath) {
        jsonObject.forEach(entry -> {
            String key = entry.getKey();
            var value = jsonObject.getValue(key);

            if (value instanceof JsonObject || value instanceof JsonArray) {
                handleValue(value, pathPrefixExtend(currentPath, key));
            } else {
                // Null values become parameters too. put only overwrites an existing key here, so
                // the set of keys being iterated stays the same.
                jsonObject.put(key, _parameterCollection.addParameter(value, pathPrefixExtend(currentPath, key)));
            }
        });
    }

    private void handleJsonArray(JsonArray jsonArray, String currentPath) throws UnsupportedOperationException {
        if (jsonArray.size() > 0) {
            if (_minimizeArrays) {
                // For example, [1, 2, 3] becomes [1], giving one parameter.
                while (jsonArray.size() > 1) {
                    jsonArray.remove(jsonArray.size() - 1);
                }
            }

            // Only the first element decides whether the array is walked as containers or as
            // scalars.
            if (jsonArray.getValue(0) instanceof JsonArray || jsonArray.getValue(0) instanceof JsonObject) {

                for (int i = 0; i < jsonArray.size(); i++) {
                    var pathPrefix = !currentPath.isBlank() ? currentPath : "";
                    // Containers get the index attached directly: "Items" gives "Items[0]", and a
                    // path already ending in "]" gets a dot first, e.g. "Items[0].[1]".
                    pathPrefix = currentPath.endsWith("]") ? pathPrefix + "." + "[" + i + "]"
                            : pathPrefix + "[" + i + "]";

                    var value = jsonArray.getValue(i);
                    handleValue(value, pathPrefix);
                }
            } else {
                // Values are copied first so the array can be cleared and refilled with
                // placeholders in the same order.
                List<Object> jsonValues = new ArrayList<>();
                for (var jsonValue : jsonArray)
                    jsonValues.add(jsonValue);

                jsonArray.clear();

                for (int i = 0; i < jsonValues.size(); i++) {
                    var jsonValue = jsonValues.get(i);

                    // Scalars always get a dot before the index, e.g. "Tags" gives "Tags.[0]"; a
                    // blank path stays empty.
                    var pathPrefix = currentPath.isBlank() ? "" : currentPath + "." + "[" + i + "]";
                    jsonArray.add(_parameterCollection.addParameter(jsonValue, pathPrefix));
                }
            }
        }
    }

    private static String pathPrefixExtend(String currentPath, String pathToAdd) {
        // For example, ("Items[0]", "name") gives "Items[0].Name", and a null or blank path gives
        // just "Name".
        return currentPath == null || currentPath.isBlank() ? capitalizeFirstLetter(pathToAdd)
                : currentPath + (currentPath.endsWith(".") ? "" : ".") + capitalizeFirstLetter(pathToAdd);
    }

    private static String capitalizeFirstLetter(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
