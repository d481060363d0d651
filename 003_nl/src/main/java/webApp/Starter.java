/*
 * Boots the application as a Vert.x verticle. It stores the deployment config and port, lets the
 * shared Jackson mapper handle java.time values, caches functions on a worker thread, creates or
 * updates the workspace, and deploys 200 worker instances of RoutesVerticle. Static maps hold test
 * contexts shared with route handlers such as WebDriverSession. A periodic sweep drops browsers
 * whose driver no longer responds. After the start promise completes, telemetry starts and,
 * outside dev mode, the app opens in the desktop browser.
 */
package webApp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Promise;
import io.vertx.core.ThreadingModel;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.jackson.DatabindCodec;

import java.net.URI;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import josf.action.ApplicationUnderTest;
import josf.services.TelemetryService;
import josf.storage.workspace.WorkspaceController;
import josf.storage.workspace.WorkspaceModel;
import josf.test.TestContext;
import josf.util.Logger;

import lombok.Getter;

import nl.sellavik.receivePorts.JosfFunctionsRoutes;
import nl.sellavik.receivePorts.VersionRoutes;

import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriverException;
import org.reflections.Reflections;

import webApp.veriticles.RoutesVerticle;

public class Starter extends AbstractVerticle {

    @Deprecated
    public static Map<String, ApplicationUnderTest> autMap = new HashMap<>();
    /**
     * Created fresh in start, so null until the verticle has started.
     */
    public static List<ServerWebSocket> contextSockets;
    public static Map<String, ServerWebSocket> contextSocketMap;
    public static ServerWebSocket gitSocket;
    /**
     * A plain HashMap read and written from many worker instances; the sweep below catches the
     * resulting ConcurrentModificationException.
     */
    public static Map<String, TestContext> contextMap = new HashMap<>();
    @Getter
    public static JsonObject config;
    /**
     * Taken from the "http.port" config key, defaulting to 8090.
     */
    public static int josfPort;
    /**
     * Scans the package once, when the class loads.
     */
    public static Reflections dataReflection = new Reflections("nl.sellavik.test.data.functions");
    private static Logger log = Logger.getLogger(Starter.class.getName());
    /**
     * Set from the "dev" system property; true suppresses opening the browser.
     */
    public static boolean isDev = false;

    /**
     * Each call builds a new controller and reads the workspace again.
     */
    public static WorkspaceModel getWorkspace() {
        WorkspaceController workspaceController = new WorkspaceController();
        return workspaceController.read();
    }


    @Override
    public void start(Promise<Void> fut) {
        contextSockets = new ArrayList<>();
        contextSocketMap = new HashMap<>();

        vertx.getOrCreateContext().config().put("blockedThreadCheckInterval", 60000);
        String version = VersionRoutes.getImplementedVersion();
        log.info("JOSF CORE " + version + " STARTED");
        log.info(String.format("Running Java from `%s`", System.getProperty("java.home")));

        // The static copy lets code outside this verticle reach the deployment config through the
        // generated getter.
        config = Starter.this.config();
        josfPort = config().getInteger("http.port", 8090);
        isDev = Boolean.parseBoolean(System.getProperty("dev", "false"));

        ObjectMapper mapper = DatabindCodec.mapper();
        ObjectMapper prettyMapper = new ObjectMapper();
        prettyMapper.writerWithDefaultPrettyPrinter();

        // DatabindCodec.mapper() is the mapper behind Vert.x Json encoding, so java.time values in
        // responses encode through this module.
        mapper.registerModule(new JavaTimeModule());
        prettyMapper.registerModule(new JavaTimeModule());

        // Runs off the event loop and start does not wait for it, so the cache may still be
        // filling after start completes.
        vertx.executeBlocking(() -> {
            log.info("Caching functions");
            JosfFunctionsRoutes.getJosfFunctions();
            return "Caching functions -- done";
        }).onSuccess(message -> {
            log.info(message);
        });

        // Preparing the workspace
        workspaceSetup();

        DeploymentOptions actionOptions = new DeploymentOptions();
        // Two hundred instances on worker threads, so blocking route handlers do not stall the
        // event loop.
        actionOptions.setInstances(200).setThreadingModel(ThreadingModel.WORKER);
        vertx.deployVerticle(RoutesVerticle.class.getName(), actionOptions);

        // First run after 5000 ms, then every 1000 ms.
        vertx.setPeriodic(5000, 1000, id -> {
            try {
                contextMap.forEach((ctxId, context) -> {
                    context.getWebAUTList().forEach(webAut -> {
                        try {
                            // Serves as a liveness probe: a closed current window throws
                            // NoSuchWindowException, a dead session another WebDriverException.
                            webAut.getWebDriver().getWindowHandle();
                        } catch (NoSuchWindowException activeTabClosed) {
                            // Only the active tab is gone (an action closing a tab switches right
                            // after): the browser stays while it still has windows.
                            try {
                                if (webAut.getWebDriver().getWindowHandles().isEmpty()) context.removeWebAut(webAut);
                            } catch (WebDriverException browserGone) {
                                context.removeWebAut(webAut);
                            }
                        } catch (WebDriverException e) {
                            // Any other driver failure means the browser is gone, so it is removed
                            // from the context.
                            context.removeWebAut(webAut);
                        }
                    });
                });
            } catch (ConcurrentModificationException | NullPointerException e) {
                // This round is abandoned; the next tick walks the maps again.
                log.warn("Something has changed in the context map");
            }
        });

        // Completed before telemetry and browser opening, so neither can delay or fail the
        // deployment.
        fut.complete();

        TelemetryService.init();
        try {
            // The BROWSE check is false on headless systems, which skips opening the page.
            if (!isDev && java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(new URI("http://localhost:" + josfPort + "/josf-app/"));
            }
        } catch (Exception e) {
            // A failure to open the page is only printed and does not stop the server.
            e.printStackTrace();
        }
    }

    /**
     * Creates the workspace when absent, otherwise stamps it with the currently implemented
     * version.
     */
    private void workspaceSetup() {
        log.info("### Workspace setup ###");
        WorkspaceController controller = new WorkspaceController();
        if (!controller.hasWorkspace()) {
            controller.create();
        } else {
            controller.updateVersion(VersionRoutes.getImplementedVersion());
        }

    }
}
