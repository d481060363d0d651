/*
 * Category labels used by @JosfAction category attributes, such as CookieManagement's.
 */
package actions;

public class JosfCategory {

    public static final String Common = "1. Common";
    public static final String Special = "2. Special";
    public static final String Exceptional = "3. Exceptional";
    
}
