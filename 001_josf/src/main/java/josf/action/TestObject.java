package josf.action;

/**
 * Base interface for all objects that represent the object in the context of our AUT to test.
 */
public interface TestObject {

}
