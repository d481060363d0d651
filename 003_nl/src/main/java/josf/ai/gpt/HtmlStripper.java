/*
 * Cuts a page's HTML down to the parts useful for understanding and filling its forms. strip
 * parses the page and walks the body depth first, dropping scripts, media and similar tags with
 * everything inside them, keeping form and text tags with only whitelisted attributes, and
 * removing the attribute-free wrappers around them.
 */
package josf.ai.gpt;

import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlStripper {

    private HtmlStripper() {}

    private static final Set<String> INTERACTIVE_TAGS = Set.of(
        "form", "fieldset", "input", "select", "option", "optgroup",
        "textarea", "button", "datalist", "output", "legend"
    );

    private static final Set<String> TEXT_TAGS = Set.of(
        "label", "span", "p", "li", "ul", "ol",
        "h1", "h2", "h3", "h4", "h5", "h6",
        "th", "td", "caption", "a", "strong", "em", "b", "i", "small",
        "abbr", "time", "code", "pre"
    );

    private static final Set<String> REMOVE_ENTIRELY = Set.of(
        "script", "style", "noscript", "svg", "img", "picture",
        "video", "audio", "source", "track", "canvas", "map",
        "meta", "link", "head", "br", "hr", "wbr", "iframe",
        "object", "embed", "template", "slot"
    );

    private static final Set<String> ATTR_WHITELIST = Set.of(
        "id", "name", "type", "class",
        "placeholder", "for", "value",
        "required", "disabled", "checked", "selected", "readonly",
        "min", "max", "minlength", "maxlength", "pattern",
        "multiple", "accept", "autocomplete",
        "href", "data-testid", "data-test-id"
    );

    public static String strip(String html) {
        Document doc = Jsoup.parse(html);
        Element body = doc.body();
        // Iterates over a copy of the children, because processing removes or unwraps elements and
        // would change the live list.
        for (Element child : new org.jsoup.select.Elements(body.children())) {
            processNode(child);
        }
        // Only the body's inner HTML is returned, so anything parsed into the head is left out.
        return body.html();
    }

    private static void processNode(Element element) {
        String tag = element.tagName().toLowerCase();

        // Removed before recursing, so nothing nested inside these tags survives.
        if (REMOVE_ENTIRELY.contains(tag)) {
            element.remove();
            return;
        }

        // Children are processed first, so an unwrap below moves already-cleaned children into the
        // parent; for example a plain div holding an input with an id and a style attribute leaves
        // just the input with its id.
        for (Element child : new org.jsoup.select.Elements(element.children())) {
            processNode(child);
        }

        if (INTERACTIVE_TAGS.contains(tag)) {
            applyWhitelist(element);
        } else if (TEXT_TAGS.contains(tag)) {
            applyWhitelist(element);
        } else if (hasOwnText(element)) {
            element.clearAttributes();
        } else {
            element.unwrap();
        }
    }

    private static void applyWhitelist(Element element) {
        element.attributes().asList().stream()
            .map(Attribute::getKey)
            .filter(key -> !ATTR_WHITELIST.contains(key.toLowerCase()))
            .toList()
            .forEach(element::removeAttr);
    }

    private static boolean hasOwnText(Element element) {
        for (Node child : element.childNodes()) {
            if (child instanceof TextNode textNode && !textNode.text().isBlank()) {
                return true;
            }
        }
        return false;
    }
}
