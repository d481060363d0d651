package josf.action.common;

import josf.action.TestObject;

/**
 * 
 * Provides information regarding objects within a test
 *
 */
public class CommonObject implements TestObject {
    
    /**
     * This holds the object's name. It stays null when the no-argument constructor is used.
     */
    private String object;
    
    /**
     * 
     * Creates a new CommonObject
     * 
     */
    public CommonObject(){}
    
    /**
     * 
     * Creates a new CommonObject with a name
     * @param object the name of the object
     * 
     */
    public CommonObject(String object){
        this.object = object;
    }
    
    /**
     * 
     * {@inheritDoc} 
     * 
     */
    @Override
    public String toString(){
        // This returns null when no name was given, so string concatenation shows "null".
        return object;
    }
    
    
}
