package com.solnebex.client.reporter.actions;

import com.solnebex.client.reporter.Connector;
import com.solnebex.client.reporter.resources.Report;

import java.io.File;
import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;

public class Attachments {

    private final Connector connector;

    public Attachments(Connector connector) {
        this.connector = connector;
    }

    /**
     * Uploads an attachment to the specified report.
     *
     * @param  report      the report to upload the attachment to
     * @param  attachment  the file to be uploaded
     * @param  testResultId the ID of the test result
     * @return             the updated report
     * @throws IOException if there is an error during the upload process
     */
    public Report upload(Report report, File attachment, String testResultId) throws IOException {
        // The Connector adds the token as a further text part before sending.
        HttpPost httpPost = new HttpPost(connector.baseUrl("attachment"));

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.EXTENDED);
        // report.getId() must return the server-assigned report id, so the report has to be
        // created first.
        builder.addTextBody("report_id", report.getId());
        builder.addTextBody("id", testResultId);
        builder.addPart("attachment", new FileBody(attachment, ContentType.DEFAULT_BINARY));

        connector.request(httpPost, builder);

        // The server's response is discarded, and the same Report object is returned unchanged.
        return report;
    }

}
