/*
 * Exports a stored playbook run to the TestMonitor service over HTTP and writes the returned
 * report link back into the run's JSON file. exportPlaybookResult checks the request, fetches the
 * project's API key, then runs exportPlaybook on a Vert.x worker thread while holding EXPORT_LOCK.
 * exportPlaybook keeps only the playlists marked for TestMonitor, builds a suite from the filtered
 * run, creates a remote report, submits the results and uploads attachments. The outcome goes to
 * handleExportSuccess, which saves the link and replies with JSON, or to handleExportFailure,
 * which picks a status code from the exception type.
 */
package nl.sellavik.receivePorts;

import com.solnebex.client.reporter.Client;
import com.solnebex.client.reporter.actions.TestResults;
import com.solnebex.client.reporter.resources.Report;
import com.solnebex.client.reporter.resources.Suite;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import josf.adapters.testMonitor.AttachmentRegistry;
import josf.adapters.testMonitor.TestmonitorAttachmentUploader;
import josf.adapters.testMonitor.TestmonitorReportParser;
import josf.model.base.ExternalReporterType;
import josf.model.base.PlayBookRun;
import josf.model.base.Playbook;
import josf.model.settings.ExternalReporter;
import josf.model.settings.TestmonitorSettings;
import josf.test.TestPreferences;
import josf.util.Logger;

import webApp.Starter;

public class TestmonitorRoutes {

    private static final Logger LOG = Logger.getLogger(TestmonitorRoutes.class.getName());

    /**
     * Static, so every export request in this JVM waits on the same monitor; a slow export holds
     * back all others queued on worker threads.
     */
    private static final Object EXPORT_LOCK = new Object();

    /**
     * Only static route handlers live here.
     */
    private TestmonitorRoutes() {}

    public static void exportPlaybookResult(RoutingContext context) {
        // Both IDs come from the JSON body and the project ID from the "project-id" header; the
        // project ID is passed on as read.
        String playbookResultId = context.body().asJsonObject().getString("playbookRunId");
        String playbookId = context.body().asJsonObject().getString("playbookId");
        String projectId = context.request().headers().get("project-id");

        // The run ID is checked first, so a body missing both IDs is answered with "Missing
        // playbook result ID."
        if (playbookResultId == null || playbookResultId.isEmpty()) {
            LOG.error("TestMonitor export failed: Missing playbook result ID for project " + projectId);
            context.response().setStatusCode(400).end("Missing playbook result ID.");
            return;
        }
        if (playbookId == null || playbookId.isEmpty()) {
            LOG.error("TestMonitor export failed: Missing playbook ID for project " + projectId);
            context.response().setStatusCode(400).end("Missing playbook ID.");
            return;
        }

        String apiKey;
        try {
            // An IllegalArgumentException from the key lookup becomes 403, while a key that is
            // returned null or empty becomes 400 below.
            apiKey = nl.sellavik.receivePorts.security.SecretStorageRoutes.getIntegrationKey("__testmonitorKey__", projectId);
        } catch (IllegalArgumentException e) {
            LOG.error("Failed to retrieve API key for TestMonitor for project " + projectId, e);
            context.response().setStatusCode(403).end("Failed to retrieve API key for TestMonitor, check your project password.");
            return;
        }
        if (apiKey == null || apiKey.isEmpty()) {
            LOG.error("TestMonitor export failed: Missing API key for project " + projectId);
            context.response().setStatusCode(400).end("Missing API key for TestMonitor.");
            return;
        }

        // apiKey is assigned inside a try block, so it is not effectively final; this final copy
        // is what the worker lambda captures.
        final String token = apiKey;
        // The registry is cleared before and after each export, under a shared lock, so
        // attachments left by an earlier export are not uploaded with this one.

        // The export does file and network I/O, so it runs on a worker thread. Because the registry
        // is static, exports hold a shared lock so that only one uses the registry at a time.
        context.vertx()
            .executeBlocking(() -> {
                synchronized (EXPORT_LOCK) {
                    AttachmentRegistry.clear();
                    try {
                        return exportPlaybook(projectId, token, playbookId, playbookResultId);
                    } finally {
                        // Clearing in finally leaves the registry empty after a failed export as
                        // well.
                        AttachmentRegistry.clear();
                    }
                }
            }, false)
            .onSuccess(report -> {
                handleExportSuccess(report, context, projectId, playbookId, playbookResultId);
            })
            .onFailure(cause -> {
                handleExportFailure(cause, context, playbookId, playbookResultId);
            });
    }

    private static void handleExportFailure(Throwable cause, RoutingContext context, String playbookId, String playbookResultId) {
        // Checked in this order: NotFoundException gives 404 and ConnectException gives 502.
        // IllegalStateException gives 400 with its own message, which covers the missing-domain,
        // no-playlist and all-skipped cases thrown in this class. Anything else gives 500.
        if (cause instanceof com.solnebex.client.reporter.exceptions.NotFoundException) {
            LOG.error("TestMonitor export failed: API route not found. The configured TestMonitor domain is likely incorrect for playbook " + playbookId + ", run " + playbookResultId, cause);
            context.response()
                    .setStatusCode(404)
                    .end("The configured TestMonitor domain appears to be incorrect. Please verify the TestMonitor domain in your integration settings.");
        } else if (cause instanceof java.net.ConnectException) {
            LOG.error("TestMonitor export failed: Could not connect to TestMonitor backend for playbook " + playbookId + ", run " + playbookResultId, cause);
            context.response()
                    .setStatusCode(502)
                    .end("Could not connect to TestMonitor backend.");
        } else if (cause instanceof IllegalStateException) {
            LOG.error("TestMonitor export failed for playbook " + playbookId + ", run " + playbookResultId, cause);
            context.response()
                    .setStatusCode(400)
                    .end(cause.getMessage());
        } else {
            LOG.error("TestMonitor export failed for playbook " + playbookId + ", run " + playbookResultId, cause);
            context.response()
                    .setStatusCode(500)
                    .end("Failed to export playbook: " + cause.getMessage());
        }
    }

    private static void handleExportSuccess(Report report, RoutingContext context, String projectId, String playbookId, String playbookResultId) {
        // The link is null when the report has no test run or the run has no URL. An empty string
        // is treated the same way, so the reply is 500 even though a remote report exists.
        String link = (report.getTestRun() != null && report.getTestRun().getUrl() != null) 
                ? report.getTestRun().getUrl().toString() 
                : null;

        if (link == null || link.isEmpty()) {
            LOG.error("TestMonitor export succeeded but no link was returned for playbook " + playbookId + ", run " + playbookResultId);
            context.response()
                .setStatusCode(500)
                .end("TestMonitor export succeeded but no link was returned for run " + playbookResultId);
            return;
        }

        try {
            // The link is saved before replying. An IOException here, including a rejected ID
            // path, gives 500 even though the remote export already finished.
            updatePlaybookRunWithTestMonitorLink(projectId, playbookId, playbookResultId, link);
            JsonObject response = new JsonObject()
                .put("message", "Export successful.")
                .put("link", link);
            context.response()
                .putHeader("Content-Type", "application/json")
                .setStatusCode(200)
                .end(response.encode());
        } catch (IOException e) {
            LOG.error("Failed to update playbook run " + playbookResultId + " with TestMonitor link", e);
            context.response()
                .setStatusCode(500)
                .end("Failed to export playbook. " + e.getMessage());
        }
    }
    /**
     * The domain lookup and the playlist and test-case checks all run before the Client is built,
     * so configuration problems fail without creating a remote report. The report is created
     * first, then given its times, then replaced by the object that submit returns.
     */
    public static Report exportPlaybook(String projectId, String apiKey, String playbookId, String playbookResultId) throws IOException {
        LOG.info("Starting TestMonitor export for playbook result: " + playbookResultId);

        // Read local settings for TestMonitor domain
        String testmonitorDomain = getTestmonitorDomain(projectId);
        LOG.info("Using TestMonitor domain: " + testmonitorDomain);

        Playbook playbook = PlayBookRoutes.readById(playbookId, projectId);
        // Playlists are matched by name. For example, with A having reporters [TESTMONITOR], B
        // having null and C having [], reportList is [A].
        List<String> reportList = new ArrayList<String>();
        playbook.getPlayLists().forEach(pl -> {
            if (pl.getExternalReporters() != null && pl.getExternalReporters().contains(ExternalReporterType.TESTMONITOR))
                reportList.add(pl.getName());
        });
        if (reportList.isEmpty()) {
            throw new IllegalStateException("No playlists are configured for TestMonitor reporting.");
        }

        PlayBookRun result = PlayBookRunRoutes.readPlaybookRun(projectId, playbookId, playbookResultId);
    
        PlayBookRun filteredPlaybookRun = TestmonitorReportParser.filterPlaylists(result, reportList);
        
        Suite suite = TestmonitorReportParser.buildSuite(filteredPlaybookRun);

        // The suite counts as valid if it, or any nested suite, has at least one test case. A top
        // suite with no direct cases but a child with one passes.
        if (!hasValidTestCases(suite)) {
            LOG.info("No valid test cases to submit to TestMonitor (all test cases were skipped).");
            throw new IllegalStateException("All test cases were skipped. No report will be created.");
        }

        Client client = new Client(testmonitorDomain, apiKey, "josf");
        Report report = client.reports().create();
        LOG.info("Created TestMonitor report: " + report.getId());

        // The start and end come from the filtered run's RFC 1123 stamps; a missing stamp falls
        // back to the current local time.
        report.setStartTime(parseTimestamp(filteredPlaybookRun.dateTimeStamp));
        report.setEndTime(parseTimestamp(filteredPlaybookRun.endDateTimeStamp));

        TestResults reportResult = client.testResults();
        report = reportResult.submit(report, suite);
        LOG.info("Test results submitted to TestMonitor report: " + report.getId());

        // Upload attachments to the TestMonitor report after submission
        TestmonitorAttachmentUploader attachmentUploader = new TestmonitorAttachmentUploader();
        // The returned count is only logged; the report is returned as it came back from submit.
        int attachmentCount = attachmentUploader.uploadAttachments(client, report);
        LOG.info("Uploaded " + attachmentCount + " attachment(s) to TestMonitor report: " + report.getId());

        return report;
    }

    private static boolean hasValidTestCases(Suite suite) {
        // A null suite or an empty tree ends as false. The recursion stops at the first suite that
        // has test cases.
        if (suite == null) return false;
        if (suite.getTestCases() != null && !suite.getTestCases().isEmpty()) return true;
        if (suite.getSuites() != null) {
            for (Suite s : suite.getSuites()) {
                if (hasValidTestCases(s)) return true;
            }
        }
        return false;
    }

    /**
     * The zone offset is dropped, not converted, so a stamp written at +02:00 keeps its wall-clock
     * time. Text that is not valid RFC 1123 throws DateTimeParseException, which reaches the
     * failure handler as a 500.
     */
    private static LocalDateTime parseTimestamp(String rfc1123) {
        if (rfc1123 == null || rfc1123.isEmpty()) {
            return LocalDateTime.now();
        }
        java.time.ZonedDateTime zdt = java.time.ZonedDateTime.parse(rfc1123, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME);
        return zdt.toLocalDateTime();
    }

    private static void updatePlaybookRunWithTestMonitorLink(String projectId, String playbookId, String runId, String testMonitorLink) throws IOException {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        // Both paths are normalized before the prefix test. An ID containing ".." that resolves
        // outside play-books fails startsWith and is rejected with IOException.
        Path playbooksDir = Paths.get(location, "play-books").normalize();
        Path runFilePath = playbooksDir.resolve(Paths.get(playbookId, "runs", runId, "play-book-run.json")).normalize();
        if (!runFilePath.startsWith(playbooksDir)) {
            throw new IOException("Invalid playbook or run ID: " + playbookId + ", " + runId);
        }
        
        // A missing run file is only logged, so the caller still answers 200 with the link.
        if (!Files.exists(runFilePath)) {
            LOG.warn("Playbook run file not found: " + runFilePath);
            return;
        }
        
        byte[] runBytes = Files.readAllBytes(runFilePath);
        // The whole file is parsed and rewritten pretty-printed. Other fields are kept, and an
        // earlier testMonitorLink is overwritten.
        JsonObject runJson = new JsonObject(new String(runBytes, StandardCharsets.UTF_8));
        runJson.put("testMonitorLink", testMonitorLink);
        try (BufferedWriter writer = Files.newBufferedWriter(runFilePath, StandardCharsets.UTF_8)) {
            writer.write(runJson.encodePrettily());
        }
        LOG.info("Updated playbook run " + runId + " with TestMonitor link");
    }

    private static String getTestmonitorDomain(String projectId) throws IOException {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        TestPreferences settings = JosfSettingsRoutes.getSettings(location);
        
        // Reporters are scanned in order and the first TestmonitorSettings with a non-empty domain
        // wins. If none is found, the IllegalStateException is turned into a 400 by the failure
        // handler.
        if (settings.integrationSettings != null && settings.integrationSettings.getExternalReporters() != null) {
            for (ExternalReporter reporter : settings.integrationSettings.getExternalReporters()) {
                if (reporter instanceof TestmonitorSettings) {
                    String domain = ((TestmonitorSettings) reporter).getTestmonitorDomain();
                    if (domain != null && !domain.isEmpty()) {
                        return domain;
                    }
                }
            }
        }
        
        throw new IllegalStateException("No TestMonitor domain configured in integration settings for project " + projectId);
    }
}
