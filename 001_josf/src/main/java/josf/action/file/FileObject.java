package josf.action.file;

import josf.action.TestObject;

/**
 * 
 * Provides information regarding objects within a test
 *
 */
public class FileObject implements TestObject {
    
    /**
     * This holds the object's name. It stays null when the no-argument constructor is used.
     */
    private String object;
    
    /**
     * 
     * Creates a new FileObject
     * 
     */
    public FileObject(){}
    
    /**
     * 
     * Creates a new FileObject with a name
     * @param object the name of the object
     * 
     */
    public FileObject(String object){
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
