package nl.sellavik.apiModelling;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XmlXPathGenerator
 *  • Returns the XPath of the smallest span (element or text node) enclosing the cursor offset;
 *    for a text node the enclosing element path is returned as well.
 *  • When multiple siblings share the same name (Cases/Case/Case), indexes are emitted only where needed.
 *  • For text nodes a list-item filter path is suggested when one can be built.
 *
 * Notes:
 *  - Indexing is **1-based** in output (XPath semantics).
 *  - Whitespace-only text between tags is also treated as a text node.
 *  - We avoid index [1] where only one sibling with that name exists under the parent.
 */
public class XmlXPathGenerator {

    /**
     * Generate candidate XPaths, in order:
     *  • the path of the smallest span containing the offset (ending in `/text()` for a text node);
     *  • for a text node, the path of its enclosing element;
     *  • for a text node, an optional list-item filter path.
     */
    public List<String> generatePaths(String xml, int offset) throws XMLStreamException {
        // Offsets in spans are character offsets from the StAX location. Spans whose offset is
        // unknown hold -1 and never match.
        List<Span> spans = collectSpans(xml);
        Map<String, Map<String, Integer>> stats = buildSiblingMultiplicity(spans);

        // Smallest span that *contains* the offset (inclusive start, exclusive end)
        Span best = pickBestSpan(spans, offset);
        // An offset outside every span yields only the root path.
        if (best == null) return List.of("/");

        List<String> out = new ArrayList<>();

        // Path of the chosen span (text() path when the cursor is in a text node)
        out.add(toXPath(best.path, best.isText, stats));

        // A text span's path differs from its element's path only by the text flag.
        PathPointer elemPtr = best.isText ? best.path.cloneWithoutText() : best.path;
        if (best.isText) {
            // also include element path
            out.add(toXPath(elemPtr, false, stats));
        }

        // Optional: include a list-item filter path if applicable
        String filter = best.isText ? tryBuildFilterPath(best.path, xml) : null;
        if (filter != null) out.add(filter);

        // Deduplicate (preserve order)
        return new ArrayList<>(new LinkedHashSet<>(out));
    }

    // ------------------- Core model -------------------

    /** Path segment: element name with its sibling index. */
    private static class Seg {
        final String name; // qName
        final int index;   // 1-based sibling position
        Seg(String name, int index) { this.name = name; this.index = index; }
    }

    /** Lightweight path pointer that can be cloned and extended with `/text()`. */
    private static class PathPointer {
        final List<Seg> segs = new ArrayList<>();
        boolean text; // when true, path ends with text()
        PathPointer child(String qName, int index1Based) {
            PathPointer p = new PathPointer();
            p.segs.addAll(this.segs);
            p.segs.add(new Seg(qName, index1Based));
            p.text = false;
            return p;
        }
        PathPointer text() {
            PathPointer p = new PathPointer();
            p.segs.addAll(this.segs);
            p.text = true;
            return p;
        }
        PathPointer cloneWithoutText() {
            PathPointer p = new PathPointer();
            p.segs.addAll(this.segs);
            p.text = false;
            return p;
        }
        @Override
        public PathPointer clone() {
            PathPointer p = new PathPointer();
            p.segs.addAll(this.segs);
            p.text = this.text;
            return p;
        }
        boolean endsWithText() { return text; }
        PathPointer parent() {
            if (segs.isEmpty()) return null;
            PathPointer p = new PathPointer();
            p.segs.addAll(segs.subList(0, segs.size() - 1));
            p.text = false;
            return p;
        }
        /**
         * A text span counts one level deeper than its element, so it wins a tie on length.
         */
        int depth() { return segs.size() + (text ? 1 : 0); }
    }

    private static class Span {
        final PathPointer path;
        final int start, end;   // half-open [start,end)
        final boolean isText;   // true if this points to a text() event span
        Span(PathPointer path, int start, int end, boolean isText) {
            this.path = path; this.start = start; this.end = end; this.isText = isText;
        }
        boolean contains(int off) {
            if (start < 0 || end < 0) return false;
            return off >= start && off < end; // inclusive start, exclusive end
        }
        long length() { return (long)end - start; }
    }

    // ------------------- Collection -------------------

    private List<Span> collectSpans(String xml) throws XMLStreamException {
        XMLInputFactory f = new WstxInputFactory();
        // External entities are not resolved while collecting spans.
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader r = f.createXMLStreamReader(new StringReader(xml));

        List<Span> out = new ArrayList<>();
        Deque<ElementFrame> stack = new ArrayDeque<>();
        Deque<Map<String,Integer>> siblingCounters = new ArrayDeque<>();
        // Counter map for top-level elements, so the first START_ELEMENT always finds a map.
        siblingCounters.push(new HashMap<>());

        while (r.hasNext()) {
            int ev = r.next();
            int start = safeOffset(r.getLocation());
            int end = start;

            switch (ev) {
                case XMLStreamConstants.START_ELEMENT -> {
                    String qName = qName(r);
                    Map<String,Integer> counters = siblingCounters.peek();
                    // The index is 1-based per name among the current parent's children. For
                    // example, in <r><a/><b/><a/></r> the second a gets index 2.
                    int idx = counters.getOrDefault(qName, 0) + 1;
                    counters.put(qName, idx);
                    PathPointer parentPath = stack.isEmpty() ? new PathPointer() : stack.peek().path;
                    PathPointer myPath = parentPath.child(qName, idx);
                    ElementFrame frame = new ElementFrame(qName, idx, myPath, start);
                    stack.push(frame);
                    // A fresh counter map per element restarts the numbering for its children. It
                    // is popped again at END_ELEMENT.
                    siblingCounters.push(new HashMap<>());
                }
                case XMLStreamConstants.END_ELEMENT -> {
                    // continue skips to the next event. An unmatched end tag adds no span.
                    if (stack.isEmpty()) continue;
                    ElementFrame frame = stack.pop();
                    siblingCounters.pop();
                    int endOffset = safeOffset(r.getLocation());
                    // The element span runs from its start event to the offset reported for its
                    // end event.
                    out.add(new Span(frame.path, frame.startOffset, endOffset, false));
                }
                case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> {
                    if (stack.isEmpty()) continue;
                    ElementFrame frame = stack.peek();
                    String text = r.getText();
                    if (text == null) text = "";
                    boolean onlyWs = text.chars().allMatch(Character::isWhitespace);

                    int textStart = safeOffset(r.getLocation());
                    // The end is derived from the reported text length, e.g. text "abc" at offset
                    // 10 gives [10,13).
                    int textEnd = textStart + text.length();

                    // Add all character/CDATA spans, including whitespace-only ones
                    PathPointer textPath = frame.path.text();
                    out.add(new Span(textPath, textStart, textEnd, true));
                }
            }
        }
        r.close();
        return out;
    }

    /** Element frame on stack. */
    private static class ElementFrame {
        final String name;
        final int index;
        final PathPointer path;
        final int startOffset;
        ElementFrame(String name, int index, PathPointer path, int startOffset) {
            this.name=name; this.index=index; this.path=path; this.startOffset=startOffset;
        }
    }

    private static String qName(XMLStreamReader r) {
        String prefix = r.getPrefix();
        String local = r.getLocalName();
        if (prefix != null && !prefix.isEmpty()) return prefix + ":" + local;
        return local;
    }

    private static int safeOffset(Location loc) {
        if (loc == null) return -1;
        long off = -1;
        try { off = loc.getCharacterOffset(); } catch (Throwable ignore) {}
        // Missing, failing or out-of-range offsets become -1, which contains() rejects.
        return (off >= 0 && off <= Integer.MAX_VALUE) ? (int) off : -1;
    }

    // ------------------- Selection & emission -------------------

    /** Pick the smallest span that contains the offset. Tie-breaker: deeper path. */
    private Span pickBestSpan(List<Span> spans, int offset) {
        Span best = null;
        long bestLen = Long.MAX_VALUE;
        int bestDepth = -1;
        for (Span s : spans) {
            if (!s.contains(offset)) continue;
            long len = s.length();
            int depth = s.path.depth();
            if (len < bestLen) { best = s; bestLen = len; bestDepth = depth; }
            else if (len == bestLen) {
                // On equal length the deeper path wins, so the most specific node is chosen.
                if (depth > bestDepth) { best = s; bestDepth = depth; }
            }
        }
        return best;
    }

    /** Emit an XPath for a given path. When ambiguous, indexes are inserted based on sibling multiplicity. */
    private String toXPath(PathPointer p, boolean toText, Map<String,Map<String,Integer>> stats) {
        if (p.segs.isEmpty()) return "/";
        StringBuilder sb = new StringBuilder();

        PathPointer parent = null;
        for (int i=0;i<p.segs.size();i++) {
            Seg s = p.segs.get(i);
            String parentKey = parentInstanceKey(parent);
            // A name never counted under this parent defaults to 1, so no index is emitted.
            int count = stats.getOrDefault(parentKey, Collections.emptyMap()).getOrDefault(s.name, 1);
            boolean needIndex = count > 1;
            sb.append('/').append(escapeName(s.name));
            if (needIndex) sb.append('[').append(s.index).append(']');
            // The parent is rebuilt with real indexes, so its key matches the keys made in
            // buildSiblingMultiplicity, e.g. "/r[1]".
            parent = (parent == null) ? new PathPointer() : parent.clone();
            parent = parent.child(s.name, s.index); // track parent path for next level
        }
        if (toText) sb.append("/text()");
        return sb.toString();
    }

    /** Build a deterministic key for the parent instance path. */
    private static String parentInstanceKey(PathPointer parent) {
        if (parent == null) return "<ROOT>";
        StringBuilder sb = new StringBuilder();
        for (Seg s : parent.segs) sb.append('/').append(s.name).append('[').append(s.index).append(']');
        return sb.toString();
    }

    /** Pre-scan: count siblings by **parent instance path** → child name. */
    private Map<String,Map<String,Integer>> buildSiblingMultiplicity(List<Span> spans) {
        Map<String,Map<String,Integer>> stats = new HashMap<>();
        for (Span s : spans) {
            // Only element spans are counted. Text spans would count their element twice.
            if (s.isText || s.path.segs.isEmpty()) continue;
            // element span path (not text)
            PathPointer elem = s.path;
            PathPointer parent = elem.parent();
            String parentKey = parentInstanceKey(parent);
            String childName = elem.segs.get(elem.segs.size()-1).name;
            // For example, <r><c/><c/></r> yields {"/r[1]": {c: 2}}, so toXPath emits /r/c[2] for
            // the second c.
            stats.computeIfAbsent(parentKey, k -> new HashMap<>()).merge(childName, 1, Integer::sum);
        }
        return stats;
    }

    // ------------------- Optional: list-item filter -------------------

    /**
     * A convenience builder that tries to produce a list-item filter path of the form:
     *   Parent/Item[rel = 'value']/rel
     * Returns null when no filter can be built.
     */
    private String tryBuildFilterPath(PathPointer textPath, String xml) {
        // Requires at least three element levels: a list parent, an item, and the element holding
        // the text.
        if (!textPath.endsWithText()) return null;
        PathPointer elemPath = textPath.cloneWithoutText();
        if (elemPath.segs.isEmpty()) return null;

        // The item is the parent of the element holding the text
        PathPointer itemPath = elemPath.parent();
        PathPointer parentOfItem = itemPath.parent();
        // The item check runs first, so parentOfItem is never dereferenced when itemPath is empty
        // and parent() returned null.
        if (itemPath.segs.isEmpty() || parentOfItem.segs.isEmpty()) return null;
        String itemName = itemPath.segs.get(itemPath.segs.size()-1).name;
        int itemIndex = itemPath.segs.get(itemPath.segs.size()-1).index;
        if (itemIndex <= 0) return null; // can't filter without stable index

        // Relative path from the item down to the element holding the text
        List<Seg> relSegs = elemPath.segs.subList(itemPath.segs.size(), elemPath.segs.size());
        // An empty stats map means the parent path never gets indexes.
        String parentXPath = toXPath(parentOfItem, false, Collections.emptyMap());
        String itemAxis = "/" + escapeName(itemName);
        String rel = toRelativePath(relSegs);
        // The literal is the element's whole text content, including whitespace and descendant
        // text. For example, <Cases><Case><Id>7</Id></Case></Cases> gives /Cases/Case[Id =
        // '7']/Id.
        String literal = quoteXPathLiteral(extractTextByPath(xml, textPath));
        if (literal == null) return null;
        return parentXPath + itemAxis + "[" + rel + " = " + literal + "]/" + rel;
    }

    private String toRelativePath(List<Seg> segs) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<segs.size();i++) {
            Seg s = segs.get(i);
            if (i>0) sb.append('/');
            sb.append(escapeName(s.name));
        }
        return sb.toString();
    }

    private String quoteXPathLiteral(String s) {
        if (s == null) return null;
        // Single quotes are preferred, and double quotes are used when the text contains an
        // apostrophe.
        if (!s.contains("'")) return "'" + s + "'";
        if (!s.contains("\"")) return "\"" + s + "\"";
        // XPath 1.0 lacks escaping; concat() workaround
        StringBuilder sb = new StringBuilder("concat(");
        boolean first = true;
        for (char c : s.toCharArray()) {
            if (!first) sb.append(", ");
            if (c == '\'') sb.append("\"'\"");
            else if (c == '"') sb.append("'\"'");
            else sb.append("'").append(c).append("'");
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /** The text content of the element at the given path, or null when the XML can't be read. */
    private String extractTextByPath(String xml, PathPointer textPath) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            Node node = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            for (Seg s : textPath.segs) {
                Node next = null;
                int index = 0;
                for (Node child = node.getFirstChild(); child != null && next == null; child = child.getNextSibling()) {
                    // The 1-based count among same-named element children matches the indexes
                    // assigned in collectSpans.
                    if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(s.name) && ++index == s.index) next = child;
                }
                if (next == null) return null;
                node = next;
            }
            return node.getTextContent();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return null;
        }
    }

    private String escapeName(String qName) {
        // Names are emitted unchanged
        return qName;
    }
}
