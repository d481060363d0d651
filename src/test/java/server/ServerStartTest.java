/*
 * Starts the test server and checks that it answers its version and workspace routes and has
 * written workspace.json under its home. It then calls the shutdown route and polls until
 * connections are refused.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import support.TestServer;

class ServerStartTest {

    @Test
    void startsAnswersAndShutsDown() throws Exception {
        TestServer.start();

        HttpResponse<String> version = TestServer.send("GET", "/api/version", null);
        assertEquals(200, version.statusCode());
        assertEquals("3.2.0", new JsonObject(version.body()).getString("version"));

        HttpResponse<String> workspace = TestServer.send("GET", "/api/workspace", null);
        assertEquals(200, workspace.statusCode());
        // The body is only parsed, so a body that isn't a JSON object fails the test.
        new JsonObject(workspace.body());
        assertTrue(Files.exists(TestServer.home().resolve("josf-projects/workspace.json")));

        assertEquals(200, TestServer.send("GET", "/api/system/shutdown", null).statusCode());
        // Shutdown may finish after its answer, so the version route is polled every 200 ms for up
        // to 30 seconds until the connection is refused.
        long deadline = System.currentTimeMillis() + 30_000;
        boolean stopped = false;
        while (!stopped && System.currentTimeMillis() < deadline) {
            try {
                TestServer.send("GET", "/api/version", null);
                Thread.sleep(200);
            } catch (IOException refused) {
                stopped = true;
            }
        }
        assertTrue(stopped, "the server still answers after the shutdown");
        // Once refused, any further request must fail the same way.
        assertThrows(IOException.class, () -> TestServer.send("GET", "/api/version", null));
    }
}
