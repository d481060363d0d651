/*
 * Answers project analysis requests with JSON. Both handlers read the project from the
 * "project-id" header, build the result into a buffer, and send it with status 200 and a
 * content-length taken from the buffer. The migration handler always wraps its scan in a
 * ProjectAnalysis. The maintenance handler returns the bare result for one named category, or a
 * full scan wrapped the same way when no known category is given.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import josf.analysis.MaintenanceData;
import josf.analysis.MigrationData;
import josf.analysis.ProjectAnalysis;
import josf.util.Logger;

public class AnalyserRoutes {

    static Logger logger = Logger.getLogger(WorkspaceRoutes.class.getName());

    public static void analyseProjectMigration(RoutingContext routingContext) {
        var response = Buffer.buffer();
        var statusCode = 200;
        var projectId = routingContext.request().headers().get("project-id");
        var analysis = new ProjectAnalysis();
        var migrationData = new MigrationData().scan(projectId);
        analysis.setMigrationData(migrationData);
        // The buffer's length is a byte count of the encoded JSON, which is what the
        // content-length header needs.
        response.appendBytes(Json.encode(analysis).getBytes());
        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    public static void analyseProjectMaintenance(RoutingContext routingContext) {
        var response = Buffer.buffer();
        var statusCode = 200;
        var projectId = routingContext.request().headers().get("project-id");
        var maintenancePart = routingContext.request().params().get("maintenancePart");
        var maintenanceData = new MaintenanceData();

        // A missing maintenancePart becomes an empty string, because switching on a null String
        // throws NullPointerException. The empty string then reaches the default case, which runs
        // the full scan.
        if (maintenancePart == null) {
            maintenancePart = "";
        }

        // Each named part, such as "pages", encodes only that analysis result, without the
        // ProjectAnalysis wrapper that the default case uses.
        switch (maintenancePart) {
            case "testcases":
                var testcaseObjects = maintenanceData.analyseTestcases(projectId);
                response.appendBytes(Json.encode(testcaseObjects).getBytes());
                break;
            case "stepdefinitions":
                var stepdefObjects = maintenanceData.analyseStepDefinitions(projectId);
                response.appendBytes(Json.encode(stepdefObjects).getBytes());
                break;
            case "pages":
                var pageObjects = maintenanceData.analysePoms(projectId);
                response.appendBytes(Json.encode(pageObjects).getBytes());
                break;
            case "storages":
                var storageObjects = maintenanceData.analyseStorages(projectId);
                response.appendBytes(Json.encode(storageObjects).getBytes());
                break;
            case "requests":
                var requestObjects = maintenanceData.analyseApiRequests(projectId);
                response.appendBytes(Json.encode(requestObjects).getBytes());
                break;
            default:
                var analysis = new ProjectAnalysis();
                analysis.setMaintenanceData(maintenanceData.scanAll(projectId));
                response.appendBytes(Json.encode(analysis).getBytes());
                break;
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

}
