/*
 * Creates reports by posting form parameters to the connector's "create" endpoint and turning the
 * "data" object of the JSON reply into a Report. ReportBuilder collects optional milestone, type
 * and environment settings, and its create() sends only the ones that were set, through
 * Reports.create.
 */
package com.solnebex.client.reporter.actions;

import com.solnebex.client.reporter.Connector;
import com.solnebex.client.reporter.resources.Report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A class that represents the reports from a Connector
 */
public class Reports {

    private final Connector connector;

    public Reports(Connector connector) {
        this.connector = connector;
    }

    /**
     * Creates a new Report without any parameters.
     *
     * @return the created Report
     * @throws IOException if an error occurs while creating the report
     */
    public Report create() throws IOException {
        // The list must be mutable, because Connector.post appends the token pair to it.
        return create(new ArrayList<>());
    }

    /**
     * Creates a new Report with the given parameters.
     *
     * @param  parameters  the list of NameValuePair parameters
     * @return             the created Report
     * @throws IOException if an error occurs while creating the report
     */
    public Report create(List<NameValuePair> parameters) throws IOException {
        // The caller's list is changed by this call, since the connector adds a token pair to it.
        // Reusing the list for a second call would send two token entries.
        JSONObject json = connector.post("create", parameters);

        // Throws a JSONException if the reply has no "data" object. This includes an empty
        // response body, which the connector turns into an empty JSONObject.
        return Report.parse((HashMap<String, Object>) json.getJSONObject("data").toMap());
    }

    public ReportBuilder builder() {
        return new ReportBuilder(this);
    }

    public static class ReportBuilder {
        private final Reports reports;
        private Integer milestoneId;
        private String milestoneName;
        private String testType;
        private Integer testEnvironmentId;

        private ReportBuilder(Reports reports) {
            this.reports = reports;
        }

        public ReportBuilder milestoneId(Integer milestoneId) {
            this.milestoneId = milestoneId;

            return this;
        }

        public ReportBuilder milestoneName(String milestoneName) {
            this.milestoneName = milestoneName;

            return this;
        }

        public ReportBuilder testType(String testType) {
            this.testType = testType;

            return this;
        }

        public ReportBuilder testEnvironmentId(Integer testEnvironmentId) {
            this.testEnvironmentId = testEnvironmentId;

            return this;
        }

        /**
         * Applies a setting only when the flag holds, without breaking the chain, e.g.
         * when(nightly, b -> b.testType("nightly")).
         */
        public ReportBuilder when(boolean condition, Consumer<ReportBuilder> configurer) {
            if (condition) {
                configurer.accept(this);
            }
            return this;
        }

        /**
         * Runs the configurer only for a non-null value and passes that value in, e.g.
         * whenNotNull(envId, ReportBuilder::testEnvironmentId).
         */
        public <T> ReportBuilder whenNotNull(T value, BiConsumer<ReportBuilder, T> configurer) {
            if (value != null) {
                configurer.accept(this, value);
            }

            return this;
        }

        public Report create() throws IOException {
            List<NameValuePair> parameters = new ArrayList<>();

            // Null fields are skipped, and ids are sent as decimal strings. With nothing set, only
            // the token is posted, just as with Reports.create().
            if (milestoneId != null) {
                parameters.add(new BasicNameValuePair("milestone_id", milestoneId.toString()));
            }

            if (milestoneName != null) {
                // The name goes under "milestone" and the id under "milestone_id". If both are
                // set, both are sent.
                parameters.add(new BasicNameValuePair("milestone", milestoneName));
            }

            if (testType != null) {
                parameters.add(new BasicNameValuePair("type", testType));
            }

            if (testEnvironmentId != null) {
                parameters.add(new BasicNameValuePair("test_environment_id", testEnvironmentId.toString()));
            }

            return reports.create(parameters);
        }
    }

}
