/*
 * Holds located web elements in a synchronized list, so single adds and reads from several threads
 * are serialized.
 */
package nl.sellavik.models.webelements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebElementList {

    public List<WebElementLocation> webElementList;

    public WebElementList() {
        webElementList = Collections.synchronizedList(new ArrayList<>());
    }

}
