package com.solnebex.client.reporter.resources;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * A report as the reporter API returns it under "data": its id, its test type and the test run
 * it produced. Start and end time are set on the client to give the duration sent on submission.
 */
public class Report {

    private String id;

    private String testType;

    private TestRun testRun;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    /**
     * Reads the "id", "type" and "test_run" entries of a response's data object; numeric ids are
     * kept as text.
     */
    public static Report parse(Map<String, Object> data) {
        Report report = new Report();

        Object id = data.get("id");
        // String.valueOf keeps numeric ids as text, so 42 becomes "42". A missing id stays null.
        report.id = id != null ? String.valueOf(id) : null;

        Object type = data.get("type");
        report.testType = type != null ? String.valueOf(type) : null;

        // A missing or non-object test_run leaves testRun null.
        if (data.get("test_run") instanceof Map) {
            report.testRun = TestRun.parse((Map<?, ?>) data.get("test_run"));
        }

        return report;
    }

    public String getId() {
        return id;
    }

    public String getTestType() {
        return testType;
    }

    public TestRun getTestRun() {
        return testRun;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }

    /**
     * Milliseconds from start to end time; 0 while either is unset.
     */
    public long getDuration() {
        if (startTime == null || endTime == null) {
            return 0;
        }

        // For example, 10:00:00.000 to 10:00:02.500 gives 2500. The result is negative when end is
        // before start.
        return Duration.between(startTime, endTime).toMillis();
    }

    /**
     * The test run in the reporting service that holds the submitted results.
     */
    public static class TestRun {

        private String id;

        private String url;

        static TestRun parse(Map<?, ?> data) {
            TestRun testRun = new TestRun();
            // The null checks keep a missing id or url as null, so it never becomes the text
            // "null".
            testRun.id = data.get("id") != null ? String.valueOf(data.get("id")) : null;
            testRun.url = data.get("url") != null ? String.valueOf(data.get("url")) : null;

            return testRun;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }
}
