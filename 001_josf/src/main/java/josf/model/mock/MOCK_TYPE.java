/*
 * Enumerates mock kinds; browser is the only kind declared.
 */
package josf.model.mock;

public enum MOCK_TYPE {

    BROWSER;
}
