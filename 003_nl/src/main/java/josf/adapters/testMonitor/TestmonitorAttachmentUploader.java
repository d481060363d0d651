package josf.adapters.testMonitor;

import com.solnebex.client.reporter.Client;
import com.solnebex.client.reporter.resources.Report;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import josf.util.Logger;

/**
 * Second pass uploader: uploads registered attachments (screenshots) after all test cases are created.
 * Consumes AttachmentRegistry, uploading each test case's screenshots in turn.
 * Adds a short delay between uploads when there are many attachments.
 */
public class TestmonitorAttachmentUploader {

    /**
     * Sends screenshots held in AttachmentRegistry, one upload per screenshot, with retries and
     * optional pacing between uploads.
     */
    private final Logger LOG = Logger.getLogger(TestmonitorAttachmentUploader.class.getName());
    private final int MAX_RETRIES = 3;
    private final long RETRY_DELAY_MS = 500;
    private final long UPLOAD_DELAY_MS = 1500; // 1.5 second delay between uploads
    private final int UPLOAD_DELAY_THRESHOLD = 5; // Add delay only if more than 5 attachments

    /**
     * Uploads all registered attachments to the report.
     * Processes each test case's screenshots sequentially with a short delay between uploads.
     * @param client The TestMonitor reporter client
     * @param report The report to attach screenshots to
     * @return Number of attachments successfully uploaded
     */
    public int uploadAttachments(Client client, Report report) {
        Map<String, List<String>> attachments = AttachmentRegistry.getAll();
        
        if (attachments.isEmpty()) {
            LOG.info("No attachments to upload.");
            return 0;
        }

        // This counts test cases, not screenshots.
        LOG.info("Uploading " + attachments.size() + " attachment(s) for test cases...");
        
        int uploadCount = 0;
        int totalAttachments = countTotalAttachments(attachments);
        // Pacing applies only when more than 5 screenshots are queued in total, e.g. 6 screenshots
        // give 5 waits of 1.5 s each.
        boolean needsDelay = totalAttachments > UPLOAD_DELAY_THRESHOLD;
        
        for (Map.Entry<String, List<String>> entry : attachments.entrySet()) {
            String testCaseId = entry.getKey();
            List<String> screenshots = entry.getValue();
            
            for (int i = 0; i < screenshots.size(); i++) {
                String base64Screenshot = screenshots.get(i);
                File tempFile = null;
                
                // Add delay between uploads only if there are many attachments and this isn't the first one
                if (needsDelay && uploadCount > 0) {
                    try {
                        Thread.sleep(UPLOAD_DELAY_MS);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        // On interrupt only the inner loop is left, so the remaining test cases
                        // are still processed, and later sleeps return at once because the
                        // interrupt flag is set again.
                        LOG.error("Failed to upload attachment for test case " + testCaseId + ".", ex);
                        break;
                    }
                }
                
                try {
                    // A malformed Base64 string throws IllegalArgumentException, which the catch
                    // below does not handle, so the whole upload pass stops.
                    tempFile = decodeBase64ToTempFile(base64Screenshot, testCaseId, i);
                    uploadWithRetry(client, report, tempFile, testCaseId, i + 1, screenshots.size());
                    uploadCount++;
                    LOG.debug("Uploaded attachment " + (i + 1) + "/" + screenshots.size() + " for test case: " + testCaseId);
                    
                } catch (IOException ex) {
                    // A failed screenshot is logged and skipped; the others are still attempted
                    // and only successes are counted.
                    LOG.error("Failed to upload attachment " + (i + 1) + " for test case " + testCaseId + " after " + MAX_RETRIES + " retries", ex);
                } finally {
                    // The temp file is removed whether or not the upload succeeded.
                    deleteTempFile(tempFile);
                }
            }
        }
        
        LOG.info("Attachment upload complete. Successfully uploaded " + uploadCount + " attachment(s).");
        return uploadCount;
    }

    /**
     * Counts total number of attachments across all test cases.
     */
    private int countTotalAttachments(Map<String, List<String>> attachments) {
        return attachments.values().stream()
            .mapToInt(List::size)
            .sum();
    }

    /**
     * Uploads a file with retry logic.
     */
    private void uploadWithRetry(Client client, Report report, File tempFile, String testCaseId, 
                                 int attachmentNumber, int totalAttachments) throws IOException {
        IOException lastException = null;
        
        // MAX_RETRIES is the total number of attempts, not the number of retries after the first
        // try.
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                client.attachments().upload(report, tempFile, testCaseId);
                return;
            } catch (IOException ex) {
                lastException = ex;
                logRetryWarning(attachmentNumber, totalAttachments, testCaseId, attempt, ex);
                // No wait follows the last attempt, so the failure is reported at once.
                if (attempt < MAX_RETRIES) {
                    waitBeforeRetry(attempt);
                }
            }
        }
        
        if (lastException != null) {
            throw lastException;
        }
        // Reached only if MAX_RETRIES is less than 1, because any failed attempt sets
        // lastException.
        throw new IOException("Failed to upload attachment after " + MAX_RETRIES + " attempts");
    }

    /**
     * Logs a warning message for a failed upload attempt.
     */
    private void logRetryWarning(int attachmentNumber, int totalAttachments, String testCaseId, 
                                 int attempt, Throwable ex) {
        // Nothing is logged for the last attempt; the caller logs that failure.
        if (attempt < MAX_RETRIES) {
            long delay = RETRY_DELAY_MS * attempt;
            LOG.warn("Failed uploading attachment " + attachmentNumber + "/" + totalAttachments + 
                     " for test case " + testCaseId + " (attempt " + attempt + "/" + MAX_RETRIES + 
                     "). Retrying in " + delay + "ms...", ex);
        }
    }

    /**
     * Waits before retrying an upload.
     */
    private void waitBeforeRetry(int attemptNumber) throws IOException {
        // The backoff grows linearly: 500 ms after attempt 1 and 1000 ms after attempt 2.
        long delay = RETRY_DELAY_MS * attemptNumber;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while retrying attachment upload", ex);
        }
    }

    /**
     * Decodes a base64-encoded screenshot to a temporary PNG file.
     * @param base64Data The base64-encoded data (may include data:image/png;base64, prefix)
     * @param testCaseId The test case ID for naming the temp file
     * @param index The screenshot index for unique naming
     * @return Temporary file containing the screenshot
     * @throws IOException if writing the file fails
     */
    private File decodeBase64ToTempFile(String base64Data, String testCaseId, int index) throws IOException {
        // Handle both "data:image/png;base64,..." and raw base64 formats
        String rawBase64 = base64Data;
        // Everything up to the first comma is cut off, which removes a data URI prefix; raw Base64
        // never contains a comma.
        int commaIndex = rawBase64.indexOf(',');
        if (commaIndex >= 0) {
            rawBase64 = rawBase64.substring(commaIndex + 1);
        }

        byte[] imageBytes = Base64.getDecoder().decode(rawBase64);
        // Create a temp file with unique name based on test case and index
        String sanitizedId = testCaseId.replaceAll("[^a-zA-Z0-9_-]", "_");
        // Characters outside letters, digits, underscore and hyphen are replaced so the id is
        // usable in a file name, and createTempFile adds a random part so names stay unique.
        Path tempPath = Files.createTempFile("tm-attachment-" + sanitizedId + "-" + index + "-", ".png");
        Files.write(tempPath, imageBytes);
        return tempPath.toFile();
    }

    /**
     * Safely deletes a temporary file.
     */
    private void deleteTempFile(File file) {
        if (file != null) {
            try {
                Files.deleteIfExists(file.toPath());
            } catch (IOException ex) {
                LOG.warn("Could not delete temp file: " + file.getAbsolutePath());
            }
        }
    }
}
