/*
 * Vert.x route handlers that work with a project's step definitions, read through
 * StepDefinitionController for the "project-id" header's project. Two handlers list the
 * definitions or resolve one gherkin line against them with StepDefinitionMatcher. The other two
 * write into the TestContext that Starter.contextMap holds under the body's "contextId".
 * setBuffers stores the parameters matched from a gherkin line, and setStepArgument stores a
 * parsed data table under the fixed key "_stepArgument_". Both of those answer {"status":"OK"}.
 */
package nl.sellavik.testcases.gherkin;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.Map;

import josf.model.gherkin.StepDefinition;
import josf.test.TestContext;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.gherkin.stepDefinition.AmbiguousStepDefinitionException;
import nl.sellavik.models.gherkin.stepDefinition.NoSuchStepDefinitionFoundException;
import nl.sellavik.models.gherkin.stepDefinition.StepDefinitionMatcher;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.ListOfListsTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.ListOfMapsTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.ListTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.MapOfListsTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.MapOfMapsTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.MapTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.StepArgument;
import nl.sellavik.receivePorts.StepDefinitionController;

import webApp.Starter;

public class StepDefinitionRoutes {

    public static void getStepDefinitionList(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        // The definitions are returned as read, pretty-printed as a JSON array.
        List<StepDefinition> stepDefinitionList = StepDefinitionController.readAllModels(projectId);

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(stepDefinitionList));
    }

    public static void getImplementedStepDefinition(RoutingContext routingContext) {
        int statusCode = 200;
        final JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");

        List<StepDefinition> listOfAllStepDefinitions = StepDefinitionController.readAllModels(projectId);
        // With no definitions, the handler answers 400 "No such step definition found" without
        // calling the matcher.
        if (listOfAllStepDefinitions.size() > 0) {
            StepDefinitionMatcher matcher = new StepDefinitionMatcher();
            matcher.setImplementedStepDefinitions(listOfAllStepDefinitions);
            try {
                // match returns the matcher that holds the result, so the reassigned value must be
                // used for getFoundStepDefinition.
                matcher = matcher.match(request.getString("gherkinLine"));
                StepDefinition foundStepDefinition = matcher.getFoundStepDefinition();
                // The definition is encoded to a JSON string and parsed back, so it can be sent as
                // a JsonObject.
                response = new JsonObject(Json.encode(foundStepDefinition));
            } catch (NoSuchStepDefinitionFoundException error) {
                statusCode = 400;
                response = new ErrorResponse("0", "No such step definition found", request, error).getErrorResponse();
            } catch (AmbiguousStepDefinitionException error) {
                statusCode = 400;
                JsonObject errorResponse = new ErrorResponse("0", "Ambiguous step definitions found", request, error).getErrorResponse();
                // The ambiguous candidates are added to the error body, so the client can see
                // which definitions matched the line.
                errorResponse.put("ambiguousStepDefinitions", error.getAmbiguousStepDefinitions());
                response = errorResponse;
            }
        } else {
            statusCode = 400;
            response = new ErrorResponse("0", "No such step definition found", request).getErrorResponse();
        }

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    public static void setBuffers(RoutingContext routingContext) {
        int statusCode = 200;
        String ctxId = routingContext.body().asJsonObject().getString("contextId");
        // The context is found by the "contextId" in the body; the buffers written below belong to
        // that TestContext.
        TestContext ctx = Starter.contextMap.get(ctxId);

        String projectId = routingContext.request().headers().get("project-id");

        final JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();

        String gherkinLine = request.getString("gherkinLine");

        List<StepDefinition> listOfAllStepDefinitions = StepDefinitionController.readAllModels(projectId);
        StepDefinitionMatcher matcher = new StepDefinitionMatcher();
        matcher.setImplementedStepDefinitions(listOfAllStepDefinitions);
        // The line is matched against all of the project's definitions; parameter names and values
        // come from the matching definition.
        matcher = matcher.match(gherkinLine);
        Map<String,String> parameterSet = matcher.getParameters();
        for (Map.Entry<String, String> parameterCombo : parameterSet.entrySet()) {
            // Each parameter is written under its own name, replacing any value already buffered
            // under that key.
            ctx.getBuffers().put(parameterCombo.getKey(),parameterCombo.getValue());
        }
        response.put("status","OK");

        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    public static void setStepArgument(RoutingContext routingContext){
        int statusCode = 200;
        final JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();

        String ctxId = request.getString("contextId");
        TestContext ctx = Starter.contextMap.get(ctxId);

        JsonObject stepArgument = request.getJsonObject("stepArgument");
        // Type codes 0 to 5 choose the table class: list, map, list of lists, list of maps, map of
        // lists and map of maps. Any other code stores nothing but still answers OK.
        int type = stepArgument.getInteger("type");
        if (type == 0) {
            ListTable table = (ListTable) StepArgument.fromJson(stepArgument);
            // Every type writes to the same key, so a new step argument replaces the previous one
            // in this context.
            ctx.getBuffers().put("_stepArgument_",table);
        }
        if (type == 1) {
            MapTable table = (MapTable) StepArgument.fromJson(stepArgument);
            ctx.getBuffers().put("_stepArgument_",table);
        }
        if (type == 2) {
            ListOfListsTable table = (ListOfListsTable) StepArgument.fromJson(stepArgument);
            ctx.getBuffers().put("_stepArgument_",table);
        }
        if (type == 3) {
            ListOfMapsTable table = (ListOfMapsTable) StepArgument.fromJson(stepArgument);
            ctx.getBuffers().put("_stepArgument_",table);
        }
        if (type == 4) {
            MapOfListsTable table = (MapOfListsTable) StepArgument.fromJson(stepArgument);
            ctx.getBuffers().put("_stepArgument_",table);
        }
        if (type == 5) {
            MapOfMapsTable table = (MapOfMapsTable) StepArgument.fromJson(stepArgument);
            ctx.getBuffers().put("_stepArgument_",table);
        }
        response.put("status","OK");
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }
}
