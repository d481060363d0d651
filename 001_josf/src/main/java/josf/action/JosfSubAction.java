package josf.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JosfSubAction {

    /**
     * The human readable subaction name
     */
    String name();

    /**
     * The subaction value that can be used as an identifier in the OFTL script
     */
    String subActionId();

    /**
     * The test action help/ description
     */
    String description();

    /**
     * The options that will be available to the user to tweak the action.
     */
    JosfActionOption[] options() default {};

    // When omitted, the data field is a visible text field labelled Data with no accepted format.
    JosfDataFieldOptions dataFieldOptions() default @JosfDataFieldOptions();

    // When omitted, the object field is visible and labelled Object.
    JosfObjectFieldOptions objectFieldOptions() default @JosfObjectFieldOptions();
}
