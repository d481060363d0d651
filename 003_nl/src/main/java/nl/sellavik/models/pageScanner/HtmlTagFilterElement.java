/*
 * Plain holder for a tag filter's name, value, description and interaction categories.
 */
package nl.sellavik.models.pageScanner;

public class HtmlTagFilterElement {
    public String name;
    public String value;
    public String description;
    public String[] interactionCategories;
}
