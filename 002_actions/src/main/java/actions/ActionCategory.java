/*
 * Holds three category labels, each starting with its sort number.
 */
package actions;

public class ActionCategory {

    public static final String Common = "1. Common";
    public static final String Special = "2. Special";
    public static final String Exceptional = "3. Exceptional";
    
}
