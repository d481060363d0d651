package josf.adapters.testMonitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry to store attachments (screenshots) for test cases.
 * Adapters and uploaders are decoupled: the test case adapter registers, the uploader consumes.
 */
public class AttachmentRegistry {

    // Map: testCaseId -> list of Base64 screenshots
    private static final Map<String, List<String>> attachmentsByTestCaseId = new ConcurrentHashMap<>();

    private AttachmentRegistry() {
        // Utility class
    }

    /**
     * Registers a screenshot (base64) to be attached to a test case.
     * @param testCaseId The test case ID (UUID)
     * @param base64Screenshot The screenshot image encoded in base64
     */
    public static void registerScreenshot(String testCaseId, String base64Screenshot) {
        // Blank ids or screenshots are dropped silently, so a caller cannot tell a rejected
        // registration from an accepted one.
        if (testCaseId == null || testCaseId.isBlank() || base64Screenshot == null || base64Screenshot.isBlank()) {
            // Missing test case id or screenshot: nothing to register
            return;
        }

        // computeIfAbsent creates the list atomically, so two threads registering the first
        // screenshot for one id share a single list instead of one overwriting the other.
        attachmentsByTestCaseId
            .computeIfAbsent(testCaseId, k -> new CopyOnWriteArrayList<>())
            .add(base64Screenshot);
    }

    /**
     * Registers all screenshots of a test case in bulk.
     * @param testCaseId The test case ID
     * @param base64Screenshots The list of base64 screenshots
     */
    public static void registerScreenshots(String testCaseId, List<String> base64Screenshots) {
        if (testCaseId == null || testCaseId.isBlank() || base64Screenshots == null || base64Screenshots.isEmpty()) {
            // Missing test case id or screenshots: nothing to register
            return;
        }

        // Bulk registration appends to any screenshots already held for the id; it never replaces
        // them, and null elements in the list are not filtered out.
        attachmentsByTestCaseId
            .computeIfAbsent(testCaseId, k -> new CopyOnWriteArrayList<>())
            .addAll(base64Screenshots);
    }

    /**
     * Returns a map with all registered attachments.
     * @return Map testCaseId -> List[base64Screenshots]
     */
    public static Map<String, List<String>> getAll() {
        // Each list is copied, so the caller can iterate while registration continues; the result
        // is a snapshot and does not follow the order ids were first registered in.
        Map<String, List<String>> copy = new java.util.LinkedHashMap<>();
        attachmentsByTestCaseId.forEach((key, value) -> copy.put(key, new ArrayList<>(value)));
        return copy;
    }

    /**
     * Clears all registered attachments.
     */
    public static void clear() {
        // Nothing removes entries after upload, so without this call a later upload pass sends the
        // same screenshots again.
        attachmentsByTestCaseId.clear();
    }
}
