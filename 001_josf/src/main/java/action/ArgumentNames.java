/*
 * Runtime-retained annotation listing the command-line flags, such as --help and -h, that name an
 * action type.
 */
package action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ArgumentNames {
    public String[] value();
}
