/*
 * Turns a class's annotated fields into a form description by reflection. generate keeps only the
 * fields marked with InputField, converts each to a FormFieldDefinition and sorts them by order.
 * generateJson serializes that result with a shared Jackson mapper.
 */
package nl.sellavik.models.forms;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import josf.util.ObjectMapper;

public final class FormSchemaGenerator {
    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER = ObjectMapper.getMapper();

    private FormSchemaGenerator() {
    }

    public static FormDefinition generate(Class<?> formClass) {
        // Only fields declared on the class itself are read, not inherited ones; the sort is
        // stable, so fields with equal order (the default 0) keep whatever order getDeclaredFields
        // returns, which the JVM does not fix.
        List<FormFieldDefinition> fields = Arrays.stream(formClass.getDeclaredFields())
                .filter(f -> f.isAnnotationPresent(InputField.class))
                .map(FormSchemaGenerator::toDefinition)
                .sorted(Comparator.comparingInt(FormFieldDefinition::order))
                .toList();

        // The form id is the simple class name, so two classes with the same name in different
        // packages give the same id.
        return new FormDefinition(formClass.getSimpleName(), fields);
    }

    private static FormFieldDefinition toDefinition(Field field) {
        InputField annotation = field.getAnnotation(InputField.class);
        // The enum constant name is lowercased, so InputType.PASSWORD becomes "password"; the hint
        // attribute is not carried over.
        return new FormFieldDefinition(
                field.getName(),
                annotation.label(),
                annotation.type().name().toLowerCase(),
                annotation.required(),
                annotation.placeholder(),
                annotation.order()
        );
    }

    public static String generateJson(Class<?> formClass) {
        try {
            return MAPPER.writeValueAsString(generate(formClass));
        } catch (Exception e) {
            // Any serialization failure is rethrown unchecked, with the original exception kept as
            // cause.
            throw new RuntimeException("Failed to generate JSON schema", e);
        }
    }
}
