package josf.action.database;

import josf.action.TestObject;

/**
 * 
 * Provides information regarding objects within a test
 *
 */
public class DatabaseObject implements TestObject {
    
    /**
     * This holds the column name the database action targets. It is set only by the constructor
     * and never changed afterwards.
     */
    private String columnName;
    
    /**
     * 
     * Creates a new DatabaseObject with a name
     * @param columnName the name of the column
     * 
     */
    public DatabaseObject(String columnName){
        this.columnName = columnName;
    }
    
    /**
     * Returns the column name exactly as it was given, which may be null.
     */
    public String getColumnName(){
        return columnName;
    }
    
    
}
