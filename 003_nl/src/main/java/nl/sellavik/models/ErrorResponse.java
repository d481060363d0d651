/*
 * Collects an error code, a message, an optional request, an optional throwable and a
 * documentation link, and renders them as a Vert.x JSON object. The shorter constructors chain
 * down to the five-argument one. They fill in null for the request and the throwable, and a fixed
 * placeholder text for the link.
 */
package nl.sellavik.models;

import io.vertx.core.json.JsonObject;

public class ErrorResponse {

  private String errorCode;

  private String errorMessage;

  private Throwable t;

  private Object request;

  private String documentationUrl;


  public ErrorResponse(String errorCode, String errorMessage) {
    this(errorCode, errorMessage, null);
  }

  public ErrorResponse(String errorCode, String errorMessage, Object request) {
    this(errorCode, errorMessage, request, null);
  }

  public ErrorResponse(String errorCode, String errorMessage, Object request, Throwable t) {
    this(errorCode, errorMessage, request, t, "No documentation provided");
  }

  public ErrorResponse(String errorCode, String errorMessage, Object request, Throwable t,
      String documentationUrl) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.request = request;
    this.t = t;
    this.documentationUrl = documentationUrl;
  }

  /**
   * Builds a new object on every call. The stacktraceMessage entry holds only the throwable's
   * message, not its frames, and is left out when no throwable was given.
   */
  public JsonObject getErrorResponse() {
    final JsonObject errorResponse = new JsonObject();
    errorResponse.put("errorCode", errorCode);
    errorResponse.put("errorMessage", errorMessage);
    errorResponse.put("originalRequest", request);
    errorResponse.put("documentationUrl", documentationUrl);

    if (t != null) {
      errorResponse.put("stacktraceMessage", t.getMessage());
    }

    return errorResponse;
  }
}
