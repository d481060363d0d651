/*
 * HTTP handlers that migrate the posted JSON of a test step or a group condition. Each one reads
 * the body with the shared Jackson mapper and passes it to the matching migration controller. The
 * migrated object is returned as JSON, with an explicit content-length.
 */
package nl.sellavik.receivePorts;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.net.HttpURLConnection;

import josf.migration.GroupConditionMigrationController;
import josf.migration.TestStepMigrationController;
import josf.model.testStep.GroupCondition;
import josf.model.testStep.TestStep;
import josf.util.ObjectMapper;

public class TestStepMigrationRoutes {

	public static void migrateTestStep(RoutingContext routingContext) {
		int statusCode = HttpURLConnection.HTTP_OK;
		Buffer response = Buffer.buffer();

		try {
			TestStep originalStep = ObjectMapper.getMapper()
					.readValue(routingContext.body().asString(), TestStep.class);
			TestStepMigrationController controller = new TestStepMigrationController(originalStep);
			// ClassNotFoundException, caught below, can come from the controller here.
			TestStep migratedStep = controller.migrate();
			response.appendBytes(Json.encode(migratedStep).getBytes());

		} catch (JsonProcessingException|IllegalArgumentException|ClassNotFoundException e) {
			// On failure, the body is a plain-text message prefixed "Failed to migrate step:". It
			// is sent with the same JSON content-type header.
			statusCode = 422;
			response.appendString("Failed to migrate step: " + e.getMessage());
		}

		// content-length is the buffer's byte length, which matches the body exactly.
		routingContext.response()
				.setStatusCode(statusCode)
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + response.length())
				.end(response);
	}

	public static void migrateGroupCondition(RoutingContext routingContext) {
		int statusCode = HttpURLConnection.HTTP_OK;
		Buffer response = Buffer.buffer();

		try {
			GroupCondition groupCondition = ObjectMapper.getMapper()
					.readValue(routingContext.body().asString(), GroupCondition.class);
			GroupConditionMigrationController controller = new GroupConditionMigrationController(groupCondition);
			GroupCondition migratedGroupCondition = controller.migrate();
			response.appendBytes(Json.encode(migratedGroupCondition).getBytes());

		} catch (JsonProcessingException|IllegalArgumentException e) {
			// A failure answers 422 with an empty body, so content-length is 0.
			statusCode = 422;
		}

		routingContext.response()
				.setStatusCode(statusCode)
				.putHeader("content-type", "application/json; charset=utf-8")
				.putHeader("content-length", "" + response.length())
				.end(response);

	}
}
