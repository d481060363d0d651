package com.solnebex.client.reporter.exceptions;

import java.io.IOException;

/**
 * Thrown by the Connector when the reporter API answers with status 404, with the status and the
 * response body in its message.
 */
public class NotFoundException extends IOException {

    public NotFoundException(int status, String body) {
        // Example message: "Status 404: " followed by the response body.
        super("Status " + status + ": " + body);
    }
}
