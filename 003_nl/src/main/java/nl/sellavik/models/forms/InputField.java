package nl.sellavik.models.forms;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required, otherwise isAnnotationPresent in FormSchemaGenerator never sees
 * it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InputField {

    /** Type veld */
    InputType type();

    /** Label die getoond wordt bij het veld */
    String label();

    /** Hint met uitleg bij het veld */
    String hint() default "";

    /** Mandatory veld */
    boolean required() default false;

    /** Placeholder in het veld voor gebruik of criteria */
    String placeholder() default "";

    /** Volgorde van de velden */
    int order() default 0;
}
