package nl.sellavik.test.data.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used tot mark a function that can be called from within the product.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JosfFunction {

    /**
     *
     * @return The name that the function should be called as.
     */
    String name() default "";

    /**
     *
     * @return The for human readable documentation describing description of what the function does.
     */
    String description() default "";
}
