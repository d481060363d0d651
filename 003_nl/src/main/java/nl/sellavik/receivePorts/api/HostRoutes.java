/*
 * Two Vert.x handlers import an API definition from a JSON body holding "definition" and the
 * optional flags skipOptionalParameters and transformToVariables, both defaulting to false.
 * importFromDefinition passes the value to APIDefinitionParser.read, while importFromRawDefinition
 * hands the text itself to parse. Both reply with the parsed host and example resources as
 * pretty-printed JSON, or 422 with an ErrorResponse.
 */
package nl.sellavik.receivePorts.api;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import nl.sellavik.apiModelling.importApi.APIDefinitionParser;
import nl.sellavik.apiModelling.importApi.ImportResponse;
import nl.sellavik.models.ErrorResponse;

public class HostRoutes {

  public static void importFromDefinition(RoutingContext routingContext) {
    int statusCode = HttpResponseStatus.OK.code();
    // The body is re-read as a JsonObject for each field; a missing "definition" yields null.
    String definitionUrl = routingContext.body().asJsonObject().getString("definition");
    boolean skipOptionalParameters = routingContext.body().asJsonObject().getBoolean("skipOptionalParameters", false);
    boolean transformToVariables = routingContext.body().asJsonObject().getBoolean("transformToVariables", false);
    JsonObject response = new JsonObject();
    APIDefinitionParser apiDefinitionParser = new APIDefinitionParser();
    try {
      apiDefinitionParser.read(definitionUrl, skipOptionalParameters, transformToVariables);
      ImportResponse importResponse = new ImportResponse();
      importResponse.host = apiDefinitionParser.getHost();
      importResponse.resources = apiDefinitionParser.getResourcesWithExamples();
      // The ImportResponse is encoded and then re-parsed so that both branches leave a JsonObject
      // for the single encodePrettily call below.
      response = new JsonObject(Json.encode(importResponse));
    } catch (IllegalArgumentException unsupportedType) {
      statusCode = HttpResponseStatus.UNPROCESSABLE_ENTITY.code();
      response = new ErrorResponse("", unsupportedType.getMessage()).getErrorResponse();
    }
    routingContext.response()
        .setStatusCode(statusCode)
        .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
        .end(Json.encodePrettily(response));
  }

  public static void importFromRawDefinition(RoutingContext routingContext) {
    int statusCode = HttpResponseStatus.OK.code();
    String rawDefinition = routingContext.body().asJsonObject().getString("definition");
    boolean skipOptionalParameters = routingContext.body().asJsonObject().getBoolean("skipOptionalParameters", false);
    boolean transformToVariables = routingContext.body().asJsonObject().getBoolean("transformToVariables", false);
    JsonObject response = new JsonObject();
    APIDefinitionParser apiDefinitionParser = new APIDefinitionParser();
    try {
      // Parses the definition text supplied in the body, rather than going through read as
      // importFromDefinition does.
      apiDefinitionParser.parse(rawDefinition, skipOptionalParameters, transformToVariables);
      ImportResponse importResponse = new ImportResponse();
      importResponse.host = apiDefinitionParser.getHost();
      importResponse.resources = apiDefinitionParser.getResourcesWithExamples();
      response = new JsonObject(Json.encode(importResponse));
    } catch (Throwable parseError) {
      statusCode = HttpResponseStatus.UNPROCESSABLE_ENTITY.code();
      response = new ErrorResponse("", parseError.getMessage()).getErrorResponse();
    }
    routingContext.response()
        .setStatusCode(statusCode)
        .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
        .end(Json.encodePrettily(response));
  }
}
