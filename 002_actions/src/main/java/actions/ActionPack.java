/*
 * Three action pack display names as String constants.
 */
package actions;

public class ActionPack {

    public static final String ApiCallActions = "API call actions";
    public static final String DatabaseActions = "Database actions";
    public static final String FileActions = "File actions";
    
}
