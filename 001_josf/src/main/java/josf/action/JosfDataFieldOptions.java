/*
 * Describes a subaction's data field: its kind, accepted format, label, and whether it is hidden.
 */
package josf.action;

public @interface JosfDataFieldOptions {

	DataFieldType type() default DataFieldType.text;

	String acceptedFormat() default ""; // e.g.  "ABC(7:7),DEF(6:40:40),GHI(1:1)"

	String label() default "Data";

	boolean hidden() default false;

}
