/*
 * Keeps the parameters of one parameterized JSON document and gives each a short path that ideally
 * differs from all others. Either parameters are added one by one through addParameter while a
 * document is walked, after which minimizePaths is called once, or the whole list is rebuilt from
 * a JSON array by the string constructor. minimizePaths uses resizeParams to cut paths to their
 * last N parts, findDuplicates to find short paths that collide, and findStartingWithArray to find
 * short paths that begin with an array index.
 */
package josf.contentParameterized;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class ContentParameterCollection {
    private List<ContentParameter> _parameters = new ArrayList<>();

    public ContentParameterCollection() {
    }

    /**
     * Each array element is mapped by Jackson through the setters, keeping array order.
     */
    public ContentParameterCollection(String contentParameterCollectionJsonString) {
        var contentParameterCollection = new JsonArray(contentParameterCollectionJsonString);

        for (var contentParameterObject : contentParameterCollection.getList()) {
            ObjectMapper mapper = new ObjectMapper();
            var contentParameter = mapper.convertValue(contentParameterObject, ContentParameter.class);

            _parameters.add(contentParameter);
        }
    }

    public List<ContentParameter> getParameters() {
        return _parameters;
    }

    public String addParameter(Object jsonValue, String path) {
        ContentParameter parameter = new ContentParameter();
        parameter.setOriginalValue(jsonValue);
        parameter.setUuid(UUID.randomUUID());
        parameter.setPath(path);

        // The pattern needs "${", at least one character, then "}": "id-${user}" matches but "${}"
        // does not. Non-strings never count as holding a variable.
        boolean containsJosfVariable = jsonValue instanceof String
                ? jsonValue.toString().matches(".*\\$\\{.+}.*")
                : false;

        parameter.setReplace(!containsJosfVariable);

        _parameters.add(parameter);

        // The returned UUID string is what the caller writes into the JSON in place of the value.
        return parameter.getUuid().toString();
    }

    public void minimizePaths() {
        // Worked case: "A.Info.Name" and "B.Info.Name" both shorten to "Info.Name" at size 2,
        // collide, and at size 3 each falls back to its full path, which now differ.
        int paramPathSize = 2;
        resizeParams(_parameters, paramPathSize);

        int duplicateParamPathSize = paramPathSize;
        var duplicateParameters = findDuplicates();
        // An empty collection gives 0, so the widening loop never runs.
        int maxPathParts = _parameters.stream().mapToInt(p -> p.getValueParts().size()).max().orElse(0);
        // Each round only widens the colliding parameters; once a path runs out of parts it falls
        // back to the full path, so widening stops once every path has reached its full length.
        while (duplicateParameters.size() > 0 && duplicateParamPathSize < maxPathParts) {
            duplicateParamPathSize++;
            resizeParams(duplicateParameters, duplicateParamPathSize);
            duplicateParameters = findDuplicates();
        }

        // The array pass restarts at size 2 and only touches parameters whose short path opens
        // with "[", e.g. "[0].Name" from "Items[0].[0].Name" widens to "Items[0].[0].Name".
        int arrayStartingParamPathSize = paramPathSize;
        var arrayStartingParameters = findStartingWithArray();
        while (arrayStartingParameters.size() > 0) {
            arrayStartingParamPathSize++;
            resizeParams(arrayStartingParameters, arrayStartingParamPathSize);
            arrayStartingParameters = findStartingWithArray();
        }
    }

    private List<ContentParameter> findDuplicates() {
        // Every parameter needs a minimized path set first, because groupingBy rejects a null key.
        return _parameters.stream().collect(Collectors.groupingBy(ContentParameter::getPathMinimized)) // Group by minimized path
                .entrySet()
                .stream()
                .filter(n -> n.getValue().size() > 1) // Keep only groups sharing a minimized path
                .flatMap(n -> n.getValue().stream()) // Extract elements
                .collect(Collectors.toList());
    }

    private List<ContentParameter> findStartingWithArray() {
        // Reads the field directly, so it also requires resizeParams to have run on every
        // parameter.
        return _parameters.stream().filter(n -> n.pathMinimized.startsWith("[")).collect(Collectors.toList());
    }

    private void resizeParams(List<ContentParameter> parameters, int paramPathSize) {
        for (var parameter : parameters) {

            // Paths with at most paramPathSize parts keep their whole path, so widening past a
            // path's length changes nothing further.
            if (parameter.getValueParts().size() > paramPathSize) {
                var lastThree = parameter.getValueParts().subList(parameter.getValueParts().size() - paramPathSize,
                        parameter.getValueParts().size());

                parameter.setPathMinimized(String.join(".", lastThree));
            } else {
                parameter.setPathMinimized(parameter.getPath());
            }
        }
    }
}
