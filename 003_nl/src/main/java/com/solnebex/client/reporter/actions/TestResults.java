package com.solnebex.client.reporter.actions;

import com.solnebex.client.reporter.Connector;
import com.solnebex.client.reporter.resources.Report;
import com.solnebex.client.reporter.resources.Suite;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ContentType;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestResults {

    private final Connector connector;

    public TestResults(Connector connector) {
        this.connector = connector;
    }

    /**
     * Submit a test suite to the specified report.
     *
     * @param  report  the report to which the test suite should be submitted
     * @param  suite   the test suite to be submitted
     * @return         the updated report
     * @throws IOException if there is an error in the I/O operations
     */
    public Report submit(Report report, Suite suite) throws IOException {
        // A single suite is wrapped in a one-element list so there is only one submission path.
        ArrayList<Suite> suites = new ArrayList<>();
        suites.add(suite);

        return submit(report, suites);
    }

    /**
     * Submits a test report to the reporting service.
     *
     * @param  report  the report to submit
     * @param  suites  the list of test suites to include in the report
     * @return         the submitted report
     * @throws IOException if there is an error reading or writing data
     */
    public Report submit(Report report, ArrayList<Suite> suites) throws IOException {
        HttpPost httpPost = new HttpPost(connector.baseUrl("submit"));

        JSONObject body = new JSONObject();

        JSONArray array = new JSONArray();
        suites.forEach(testSuite -> array.put(testSuite.toJsonObject()));

        body.put("suites", array);
        // This is the submission time in the system zone, not when the tests ran. It is serialized
        // through toString as ISO-8601 with an offset, for example T12:00+02:00.
        body.put("start_time", ZonedDateTime.now(ZoneId.systemDefault()).toOffsetDateTime());
        body.put("duration", report.getDuration());

        JSONObject params = new JSONObject();
        params.put("data", body);
        // The suites, start time and duration are nested under "data". report_id, type and the
        // token, which the connector adds, sit at the top level.
        params.put("report_id", report.getId());

        // type is sent only when the report has one.
        if (report.getTestType() != null) {
            params.put("type", report.getTestType());
        }

        JSONObject json = connector.request(httpPost, params, ContentType.APPLICATION_JSON);

        // Unlike an attachment upload, this returns a new Report parsed from the response's "data"
        // object.
        return Report.parse((HashMap<String, Object>) json.getJSONObject("data").toMap());
    }

}
