package com.solnebex.client.reporter.exceptions;

import java.io.IOException;

/**
 * Thrown by the Connector when the reporter API answers with status 500; keeps the status and the
 * response body.
 */
public class ServerException extends IOException {

    private final int status;

    private final String body;

    public ServerException(int status, String body) {
        super("Status " + status + ": " + body);
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}
