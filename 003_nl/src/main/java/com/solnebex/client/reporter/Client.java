/*
 * Builds one Connector from a domain, token and source, and passes that same Connector to each
 * Reports, TestResults and Attachments object it returns, so all of them share one HTTP client.
 */
package com.solnebex.client.reporter;

import com.solnebex.client.reporter.actions.Attachments;
import com.solnebex.client.reporter.actions.Reports;
import com.solnebex.client.reporter.actions.TestResults;

public class Client {

    public final static String VERSION = "1.1.0";

    private final Connector http;

    /**
     * Defaults the source to "testng", the reporter path segment in every request URL.
     */
    public Client(String domain, String token) {
        http = new Connector(domain, token, "testng");
    }

    public Client(String domain, String token, String source) {
        http = new Connector(domain, token, source);
    }

    public Reports reports() {
        return new Reports(http);
    }

    public TestResults testResults() {
        return new TestResults(http);
    }

    public Attachments attachments() {
        return new Attachments(http);
    }
}
