package com.solnebex.client.reporter.exceptions;

import java.io.IOException;

/**
 * Thrown by the Connector when the reporter API answers with status 500, with the status and the
 * response body in its message.
 */
public class ServerException extends IOException {

    public ServerException(int status, String body) {
        // An IOException, so callers that handle I/O errors also catch it.
        super("Status " + status + ": " + body);
    }
}
