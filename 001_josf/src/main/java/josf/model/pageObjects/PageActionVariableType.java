package josf.model.pageObjects;

/**
 * Data type for page action variables
 */
enum PageActionVariableType {
    
    /**
     * Allowed kinds of input for a page action variable.
     */
    TEXT, PASSWORD, CODE, BOOLEAN, SUGGESTION_LIST, FILE;
}
