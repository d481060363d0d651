/*
 * Lists the kinds of input a subaction's data field can take.
 */
package josf.action;

public enum DataFieldType {
	text,
	code,
	file,
	folder
}
