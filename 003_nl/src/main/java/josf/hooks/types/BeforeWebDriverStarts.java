package josf.hooks.types;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import josf.hooks.PlatformProviderName;

/**
 * Triggers before the webdriver starts up. TestContext would not be available
 * yet, so use {@link AfterTestContextStarts} if that is required. If
 * {@link AfterTestContextStarts} is not an option, then do make sure to cast
 * {@link josf.TestRunItem#getContext()} appropriately before using it.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BeforeWebDriverStarts {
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
