/*
 * Sets the label and visibility of a subaction's object field.
 */
package josf.action;

public @interface JosfObjectFieldOptions {

	String label() default "Object";

	boolean hidden() default false;

}
