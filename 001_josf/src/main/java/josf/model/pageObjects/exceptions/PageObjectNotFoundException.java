package josf.model.pageObjects.exceptions;

/**
 * Thrown when a referenced page object cannot be found in the page object models of a project.
 */
public class PageObjectNotFoundException extends Exception {

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public PageObjectNotFoundException(String message) {
        super(message);
    }
}
