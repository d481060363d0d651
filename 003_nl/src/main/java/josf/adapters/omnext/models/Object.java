/*
 * A name, type, id and hash record; inside this package it shadows java.lang.Object.
 */
package josf.adapters.omnext.models;

public class Object {
	public String name;
	public String type;
	public String id;
	public String hash;
}
