/*
 * Describes one web element: the locator strategies that find it, its tag, attributes, text,
 * value, states and image. The strategy list is synchronized, but the attribute map is a plain
 * HashMap, so it is not.
 */
package nl.sellavik.models.webelements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WebElementLocation {

    public List<WebElementLocationStrategy> webElementLocations;
    public String tagName;
    public HashMap<String, String> attributes;
    public String text;
    public String value;
    public String type;
    public String label;
    public boolean isEnabled;
    public boolean isDisplayed;
    public boolean isSelected;
    public String image;

    public WebElementLocation() {
        webElementLocations = Collections.synchronizedList(new ArrayList<>());
        attributes = new HashMap<>();
    }


}
