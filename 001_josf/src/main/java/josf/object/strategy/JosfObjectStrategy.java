/*
 * Annotation for types, kept at runtime so reflection can read the by string it carries.
 */
package josf.object.strategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JosfObjectStrategy {
  String by();
}
