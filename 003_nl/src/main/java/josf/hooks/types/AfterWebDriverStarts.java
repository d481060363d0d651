package josf.hooks.types;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import josf.hooks.PlatformProviderName;

/**
 * Triggers after the webdriver is started
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AfterWebDriverStarts {
	/**
	 * order of execution
	 * 
	 * @return The order in which this annotated hook is to be executed.
	 */
	int order() default 0;

	/**
	 * Platform provider
	 * 
	 * @return Which provider this annotated hook is applicable for.
	 */
	PlatformProviderName platformProvider() default PlatformProviderName.ANY;
}
