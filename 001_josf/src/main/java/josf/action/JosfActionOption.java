package josf.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the options that can be specified with the action in the running context.
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JosfActionOption {

    // None of the four members has a default, so every option listed in JosfSubAction.options must
    // set all of them.
    String name();

    Class type();

    String description();

    String initialValue();
}
