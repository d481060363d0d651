/*
 * Holds one extracted JSON leaf value: a random UUID used as its placeholder, its full dotted
 * path, a shortened path, the original value and a replace flag. The @JsonIgnore getters only
 * derive data from these fields, so they are not written as JSON properties when a parameter list
 * is serialized.
 */
package josf.contentParameterized;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ContentParameter {
    UUID uuid;
    String path;
    String pathMinimized;
    Object originalValue;

    /**
     * False marks a string that already holds a ${...} variable, which must be written back as its
     * original value rather than as a new variable.
     */
    public boolean replace;

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPathMinimized(String pathMinimized) {
        this.pathMinimized = pathMinimized;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    public String getPathMinimized() {
        return pathMinimized;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    @JsonIgnore
    public List<String> getValueParts() {
        List<String> parts = new ArrayList<>();
        if (path != null && !path.isBlank()) {
            // Splits on literal dots, so "Items[0].[1].Name" gives [Items[0], [1], Name]. The list
            // from Arrays.asList is fixed-size, so callers cannot add or remove parts.
            String[] partsArray = path.split("\\.");
            parts = Arrays.asList(partsArray);
            return parts;
        }
        return parts;
    }

    @JsonIgnore
    public List<String> getValueMinimizedParts() {
        List<String> parts = new ArrayList<>();
        // Blank or null paths give an empty list in both getters.
        if (pathMinimized != null && !pathMinimized.isBlank()) {
            parts = Arrays.asList(pathMinimized.split("\\."));
            return parts;
        }
        return parts;
    }

    @JsonIgnore
    public String getJosfParameter() {
        // For example, pathMinimized "Tags.[0]" yields "${Tags.[0]}".
        return "${" + pathMinimized + "}";
    }

    @JsonIgnore
    public boolean isString() {
        // A null original value is neither a string nor a boolean.
        return originalValue instanceof String ? true : false;
    }

    @JsonIgnore
    public boolean isBoolean() {
        return originalValue instanceof Boolean ? true : false;
    }
}
