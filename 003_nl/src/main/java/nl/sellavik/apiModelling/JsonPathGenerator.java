/*
 * Maps a character offset in a JSON text to JsonPath expressions for the value under it. A
 * streaming pass of Jackson's parser records a character range for each field name, scalar and
 * closed container, with its JSON Pointer and nesting depth. The narrowest range that holds the
 * offset is chosen. The text is then parsed again as a tree, and the chosen pointer becomes an
 * exact path, the path of the nearest enclosing array element, and, for a scalar inside an array,
 * a filter path that selects that element by the value.
 */
package nl.sellavik.apiModelling;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;

public class JsonPathGenerator {

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Offset counts characters from the start of json, matching the parser's char offsets; an
     * offset that no span covers, such as one past the end, yields only "$". Malformed JSON can
     * throw IOException from the streaming pass.
     */
    public List<String> generatePaths(String json, int offset) throws IOException {
        List<Span> spans = collectSpans(json);
        Span best = pickBestSpan(spans, offset);

        if (best == null) {
            return List.of("$");
        }

        JsonNode root = mapper.readTree(json);
        JsonNode target = root.at(best.pointer);
        List<String> out = new ArrayList<>();

        // CurrentJsonPath
        out.add(toJsonPath(best.pointer));

        // Nearest array element JsonPath
        JsonPointer elemPtr = findNearestArrayElementPointer(root, best.pointer);
        // Null when neither the pointer nor any of its ancestors sits directly in an array, e.g.
        // for /a/b where a and b are plain objects.
        if (elemPtr != null) {
            out.add(toJsonPath(elemPtr));
        }

        // Filter path
        if (target != null && target.isValueNode() && elemPtr != null) {
            // Only scalars inside an array get a filter, since the filter compares the value with
            // ==.
            out.add(generateFilterPath(root, elemPtr, best.pointer, target));
        }

        // Duplicates are dropped and first occurrences keep their order; when the target is itself
        // an element, e.g. /tags/1, the exact path and the element path are both $.tags[1] and
        // only one remains.
        return new ArrayList<>(new LinkedHashSet<>(out));
    }

    // ------------------- Internal structures -------------------

    private enum TokenType { OBJECT, ARRAY }

    /**
     * One open object or array: where it started, whether opening it added a path segment that
     * must be popped at close, and whether closing it must advance the enclosing array's index
     * because it was an element there.
     */
    private static class Frame {
        final TokenType type;
        final long start;
        final boolean pushedSeg;
        final boolean incParentIndexOnClose;

        Frame(TokenType t, long s, boolean pushed, boolean incIdx) {
            this.type = t;
            this.start = s;
            this.pushedSeg = pushed;
            this.incParentIndexOnClose = incIdx;
        }
    }

    /**
     * A field name whose span waits for its scalar value, so that a span can run from the start of
     * the name to the end of the value.
     */
    private static class FieldSpan {
        final JsonPointer pointer;
        final long start;
        FieldSpan(JsonPointer p, long s) { pointer = p; start = s; }
    }

    /**
     * A half-open character range [start, end) with the pointer of what it covers; depth is the
     * number of pointer segments and breaks ties between equal lengths.
     */
    private static class Span {
        final JsonPointer pointer;
        final long start;
        final long end;
        final int depth;

        Span(JsonPointer p, long s, long e, int d) {
            pointer = p;
            start = s;
            end = e;
            depth = d;
        }
    }

    // ------------------- Span collection -------------------

    private List<Span> collectSpans(String json) throws IOException {
        // Walks the tokens once. Path holds the segments of the current location, arrIdx the next
        // index of each open array with the innermost last, and frames the open containers. Names,
        // scalars and closed containers each add a span; a container's span is added at its close,
        // once its end is known.
        JsonFactory factory = new JsonFactory();
        try (JsonParser p = factory.createParser(new StringReader(json))) {

            Deque<String> path = new ArrayDeque<>();           // pointer segments
            Deque<Integer> arrIdx = new ArrayDeque<>();        // index per open array
            Deque<Frame> frames = new ArrayDeque<>();          // open containers
            String pendingField = null;                        // last field name, awaiting its value

            Deque<FieldSpan> fieldStack = new ArrayDeque<>();
            List<Span> out = new ArrayList<>();

            JsonToken t;
            while ((t = p.nextToken()) != null) {
                // start is where the token begins; endEx, read after the token, is one past its
                // end.
                long start = p.getTokenLocation().getCharOffset();
                // A string is only read to its end when asked for, so it is finished first.
                if (t == JsonToken.VALUE_STRING) p.finishToken();
                long endEx = p.getCurrentLocation().getCharOffset();

                switch (t) {

                    case FIELD_NAME -> {
                        pendingField = p.getCurrentName();
                        // A scalar field gets two spans: the name alone here, and name plus value
                        // once the value arrives; both pointers end in the name.
                        out.add(new Span(buildPointerWith(path, pendingField), start, endEx, depthOf(path, pendingField)));
                        fieldStack.push(new FieldSpan(buildPointerWith(path, pendingField), start));
                    }

                    case START_OBJECT -> {
                        boolean pushedSeg = false;
                        boolean incParentOnClose = false;

                        // An object is named by the pending field, or by the current index when it
                        // is an array element; the root object has neither and adds no segment.
                        if (pendingField != null) {
                            path.addLast(pendingField);
                            pendingField = null;
                            pushedSeg = true;
                        } else if (!arrIdx.isEmpty()) {
                            path.addLast(String.valueOf(arrIdx.peekLast()));
                            pushedSeg = true;
                            incParentOnClose = true; // object counts as array element
                        }

                        frames.addLast(new Frame(TokenType.OBJECT, start, pushedSeg, incParentOnClose));
                    }

                    case END_OBJECT -> {
                        // The pointer is built before the segment is popped, so the span points at
                        // the object itself rather than at its parent.
                        Frame f = frames.removeLast();
                        out.add(new Span(buildPointer(path), f.start, endEx, depthOf(path, null)));
                        if (f.pushedSeg && !path.isEmpty()) path.removeLast();
                        // Advances the enclosing array's counter so the next sibling gets the next
                        // index, e.g. the second object in [{},{}] gets /1.
                        if (f.incParentIndexOnClose && !arrIdx.isEmpty()) {
                            int cur = arrIdx.removeLast();
                            arrIdx.addLast(cur + 1);
                        }
                    }

                    case START_ARRAY -> {
                        boolean pushedSeg = false;
                        boolean incParentOnClose = false;

                        if (pendingField != null) {
                            path.addLast(pendingField);
                            pendingField = null;
                            pushedSeg = true;
                        } else if (!arrIdx.isEmpty()) {
                            path.addLast(String.valueOf(arrIdx.peekLast()));
                            pushedSeg = true;
                            incParentOnClose = true;
                        }

                        // The parent's index was read for this array's own segment before this new
                        // counter is pushed at 0, so nested arrays count independently.
                        arrIdx.addLast(0);
                        frames.addLast(new Frame(TokenType.ARRAY, start, pushedSeg, incParentOnClose));
                    }

                    case END_ARRAY -> {
                        Frame f = frames.removeLast();
                        out.add(new Span(buildPointer(path), f.start, endEx, depthOf(path, null)));
                        // The array's own counter is dropped before the parent's is advanced; in
                        // the other order the increment would land on this array's counter.
                        if (!arrIdx.isEmpty()) arrIdx.removeLast();
                        if (f.pushedSeg && !path.isEmpty()) path.removeLast();
                        if (f.incParentIndexOnClose && !arrIdx.isEmpty()) {
                            int cur = arrIdx.removeLast();
                            arrIdx.addLast(cur + 1);
                        }
                    }

                    case VALUE_STRING,
                            VALUE_NUMBER_INT,
                            VALUE_NUMBER_FLOAT,
                            VALUE_TRUE,
                            VALUE_FALSE,
                            VALUE_NULL -> {

                        String leaf = null;
                        boolean incrementArray = false;

                        // A scalar after a name takes that name as its segment; inside an array it
                        // takes the current index and moves the counter on; a root scalar adds no
                        // segment and points at the root.
                        if (pendingField != null) {
                            leaf = pendingField;
                            pendingField = null;
                        } else if (!arrIdx.isEmpty()) {
                            leaf = String.valueOf(arrIdx.peekLast());
                            incrementArray = true;
                        }

                        if (leaf != null) path.addLast(leaf);
                        out.add(new Span(buildPointer(path), start, endEx, depthOf(path, null)));

                        // A top entry with the same pointer means this scalar is the value of the
                        // field just named, so a combined span from the name's start to the
                        // value's end is added and the entry is popped.
                        if (!fieldStack.isEmpty() && leaf != null) {
                            FieldSpan top = fieldStack.peek();
                            if (top.pointer.equals(buildPointer(path))) {
                                out.add(new Span(top.pointer, top.start, endEx, depthOf(path, null)));
                                fieldStack.pop();
                            }
                        }

                        // The segment is popped before the counter moves, so path again names the
                        // enclosing container.
                        if (leaf != null) path.removeLast();
                        if (incrementArray && !arrIdx.isEmpty()) {
                            int cur = arrIdx.removeLast();
                            arrIdx.addLast(cur + 1);
                        }
                    }

                    default -> { }
                }
            }

            return out;
        }
    }

    // ------------------- Helpers -------------------

    private Span pickBestSpan(List<Span> spans, int offset) {
        // Keeps the shortest span with start <= offset < end; on equal length the deeper one wins,
        // e.g. two spans of length 4 at depths 1 and 2 give the depth-2 span. Returns null when no
        // span contains offset.
        Span best = null;
        long bestLen = Long.MAX_VALUE;
        int bestDepth = -1;

        for (Span s : spans) {
            if (offset >= s.start && offset < s.end) {
                long len = s.end - s.start;
                if (len < bestLen || (len == bestLen && s.depth > bestDepth)) {
                    best = s;
                    bestLen = len;
                    bestDepth = s.depth;
                }
            }
        }
        return best;
    }

    private JsonPointer buildPointer(Deque<String> path) {
        StringBuilder sb = new StringBuilder();
        // Escapes ~ as ~0 before / as ~1, as JSON Pointer requires, so the ~ written by ~1 is not
        // escaped again; an empty path compiles to the root pointer.
        for (String seg : path) sb.append('/').append(seg.replace("~","~0").replace("/","~1"));
        return JsonPointer.compile(sb.toString());
    }

    private JsonPointer buildPointerWith(Deque<String> path, String tail) {
        StringBuilder sb = new StringBuilder();
        for (String seg : path) sb.append('/').append(seg.replace("~","~0").replace("/","~1"));
        if (tail != null) sb.append('/').append(tail.replace("~","~0").replace("/","~1"));
        return JsonPointer.compile(sb.toString());
    }

    private int depthOf(Deque<String> path, String extra) {
        // Counts the segments, plus one for a name not yet pushed onto path.
        return path.size() + (extra != null ? 1 : 0);
    }

    private String toJsonPath(JsonPointer pointer) {
        // matches() is true for the empty pointer, so both the root and null map to "$".
        if (pointer == null || pointer.matches()) return "$";
        StringBuilder sb = new StringBuilder("$");
        List<String> parts = new ArrayList<>();
        // head() drops the last segment, so segments are gathered leaf first and then reversed;
        // substring(1) strips the leading slash from last()'s text.
        for (JsonPointer p = pointer; !p.matches(); p = p.head()) {
            parts.add(p.last().toString().substring(1));
        }
        Collections.reverse(parts);
        for (String seg : parts) {
            // All-digit segments become indexes, identifier-like ones dot members, and anything
            // else a quoted bracket member with ' escaped, e.g. /items/0/first name gives
            // $.items[0]['first name'].
            if (seg.matches("\\d+")) sb.append("[").append(seg).append("]");
            else if (seg.matches("^[A-Za-z_][A-Za-z0-9_]*$")) sb.append(".").append(seg);
            else sb.append("['").append(seg.replace("'", "\\'")).append("']");
        }
        return sb.toString();
    }

    private JsonPointer findNearestArrayElementPointer(JsonNode root, JsonPointer targetPtr) {
        // Climbs from the target toward the root and returns the first pointer whose parent is an
        // array, e.g. for /orders/2/id it checks /orders/2 (an object), then returns /orders/2
        // because /orders is an array.
        for (JsonPointer ptr = targetPtr; ! ptr.matches(); ptr = ptr.head()) {
            JsonPointer parent = ptr.head();
            JsonNode parentNode = root.at(parent);
            if (parentNode != null && parentNode.isArray()) {
                return ptr; // element pointer
            }
        }
        return null;
    }

    private String generateFilterPath(JsonNode root, JsonPointer elemPtr, JsonPointer targetPtr, JsonNode target) {
        // The relative segments are the target's beyond the element's and appear both in the
        // predicate and after it, e.g. element /orders/2 and target /orders/2/id holding 7 give
        // $.orders[?(@.id == 7)].id; a target that is the element itself gives $.tags[?(@ ==
        // 'x')].
        JsonPointer arrayPtr = elemPtr.head();
        String arrayPath = toJsonPath(arrayPtr);
        List<String> elemSegs = pointerSegments(elemPtr);
        List<String> targSegs = pointerSegments(targetPtr);
        List<String> relSegs = targSegs.subList(elemSegs.size(), targSegs.size());
        String relDot = toDotPath(relSegs);
        return arrayPath + "[?(@" + relDot + " == " + valueExpr(target) + ")]" + relDot;
    }

    private List<String> pointerSegments(JsonPointer ptr) {
        List<String> segs = new ArrayList<>();
        for (JsonPointer p = ptr; ! p.matches(); p = p.head()) {
            segs.add(p.last().toString().substring(1));
        }
        Collections.reverse(segs);
        return segs;
    }

    /**
     * Applies the same segment rules as toJsonPath but without the leading $, producing a suffix
     * to append to @ or to an array path.
     */
    private String toDotPath(List<String> segs) {
        StringBuilder sb = new StringBuilder();
        for (String s : segs) {
            if (s.matches("\\d+")) sb.append("[").append(s).append("]");
            else if (s.matches("^[A-Za-z_][A-Za-z0-9_]*$")) sb.append(".").append(s);
            else sb.append("['").append(s.replace("'", "\\'")).append("']");
        }
        return sb.toString();
    }

    /**
     * Strings are single-quoted with ' escaped, numbers use their numeric text, booleans and null
     * their literals; any other node is quoted from its JSON text.
     */
    private String valueExpr(JsonNode n) {
        if (n.isTextual()) return "'" + n.asText().replace("'", "\\'") + "'";
        if (n.isNumber()) return n.numberValue().toString();
        if (n.isBoolean()) return n.asBoolean() ? "true" : "false";
        if (n.isNull()) return "null";
        return "'" + n.toString().replace("'", "\\'") + "'";
    }
}
