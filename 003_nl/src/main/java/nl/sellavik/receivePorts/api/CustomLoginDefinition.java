package nl.sellavik.receivePorts.api;

import java.util.List;

/**
 * Runtime representation of a parsed {@code @CustomAPILogin} class,
 * including field metadata extracted from {@code @InputField} annotations.
 */
public record CustomLoginDefinition(
        String id,
        String name,
        String description,
        String icon,
        List<CustomLoginField> fields
) {

    /**
     * One form field per InputField-annotated field. name is the Java field name, used as the key
     * in fieldValues.
     */
    public record CustomLoginField(
            String name,
            String type,
            String label,
            String hint,
            boolean required,
            String placeholder,
            int order
    ) {
    }
}
