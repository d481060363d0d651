/*
 * Builds the application's HTTP server. On start it loads the action and object-strategy classes
 * and creates a named worker pool. It then registers, on one Vert.x Router, a body reader, an
 * origin check, a long list of REST routes under /api and a static file handler for the web app
 * under /josf-app/. Each API route passes the RoutingContext to a handler method of another class.
 * Handlers are tried in registration order, so the body and origin handlers added first see every
 * request before any API route. The server listens on Starter.josfPort: the start promise
 * completes once the port is bound, a bind failure logs the port and ends the process, and stop
 * releases the worker pool created in start.
 */
package webApp.veriticles;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.FileSystemAccess;
import io.vertx.ext.web.handler.StaticHandler;

import josf.mock.MockRoutes;
import josf.packs.ActionPack;
import josf.util.Logger;

import nl.sellavik.receivePorts.AIRoutes;
import nl.sellavik.receivePorts.ActionRoutes;
import nl.sellavik.receivePorts.AnalyserRoutes;
import nl.sellavik.receivePorts.ApiModellingRoutes;
import nl.sellavik.receivePorts.CustomAPILoginRoutes;
import nl.sellavik.receivePorts.DataDrivenStorageController;
import nl.sellavik.receivePorts.FileManagerRoutes;
import nl.sellavik.receivePorts.FilesController;
import nl.sellavik.receivePorts.JosfFunctionsRoutes;
import nl.sellavik.receivePorts.JosfSettingsRoutes;
import nl.sellavik.receivePorts.LicenceRoutes;
import nl.sellavik.receivePorts.PlayBookRoutes;
import nl.sellavik.receivePorts.PlayBookRunRoutes;
import nl.sellavik.receivePorts.ReceivePorts;
import nl.sellavik.receivePorts.SeasonImagesRoutes;
import nl.sellavik.receivePorts.StepDefinitionController;
import nl.sellavik.receivePorts.SystemRoutes;
import nl.sellavik.receivePorts.TestContextRoutes;
import nl.sellavik.receivePorts.TestStepMigrationRoutes;
import nl.sellavik.receivePorts.TestmonitorRoutes;
import nl.sellavik.receivePorts.VersionRoutes;
import nl.sellavik.receivePorts.WebElementRoutes;
import nl.sellavik.receivePorts.WorkspaceRoutes;
import nl.sellavik.receivePorts.api.ApiHostController;
import nl.sellavik.receivePorts.api.HostRoutes;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.blueprint.BlueprintController;
import nl.sellavik.receivePorts.databases.DatabaseConfigurationController;
import nl.sellavik.receivePorts.databases.DatabaseConnectionRoutes;
import nl.sellavik.receivePorts.environments.EnvironmentModelRoutes;
import nl.sellavik.receivePorts.environments.EnvironmentVariableRoutes;
import nl.sellavik.receivePorts.environments.VariableModelRoutes;
import nl.sellavik.receivePorts.logs.LogRoutes;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.receivePorts.parameterization.JsonParametizerRoutes;
import nl.sellavik.receivePorts.security.CertificateRoutes;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;
import nl.sellavik.receivePorts.telemetry.TelemetryRoutes;
import nl.sellavik.receivePorts.vcs.GitRoutes;
import nl.sellavik.test.action.TestActionTranslator;
import nl.sellavik.testcases.gherkin.GherkinRoutes;
import nl.sellavik.testcases.gherkin.StepDefinitionRoutes;
import nl.sellavik.testcases.traditional.TraditionalTestCaseRoutes;

import webApp.Starter;
import webApp.api.WebDriverSession;

/**
 * Runs as a Vert.x verticle, so start and stop run on its own context and vertx is the instance it
 * was deployed on. Its only fields are the logger and the worker pool.
 */
public class RoutesVerticle extends AbstractVerticle {
    /**
     * The josf.util logger, keyed by this class. It reports a failed web app setup and the outcome
     * of binding the port.
     */
    private Logger log = Logger.getLogger(getClass());
    /**
     * Assigned only in start and handed only to the /api/v2/action handler. It stays null if start
     * never reaches its creation, which is why stop checks it.
     */
    private WorkerExecutor actionExecutor;

    /**
     * Called by Vert.x on undeploy. Only the worker pool is released here because the router and
     * server are not kept in fields; the HTTP server belongs to the verticle's context, which
     * Vert.x closes itself on undeploy.
     */
    @Override
    public void stop() {
        // Null when start threw before the pool was created, for example in one of the ActionPack
        // lookups.
        if (actionExecutor != null) {
            // For a shared executor, close releases this verticle's use of the pool named
            // "action-executor". The threads go away once no user of that name remains.
            actionExecutor.close();
        }
    }

    /**
     * Uses the asynchronous start form: deployment counts as finished only when promise is
     * completed or failed in the listen callback, not when this method returns.
     */
    @Override
    public void start(Promise<Void> promise) {
        // before starting the routes, trigger retrieval of action classes
        ActionPack.getActionClasses();
        // Both lookups run only for their side effect, and the returned values are discarded.
        // Running them here means any cost is paid at deployment, and an exception fails the
        // deployment before a server is created.
        ActionPack.getObjectStrategyClasses();

        // Read once into a local. The same value is used for listen and for the error banner, so a
        // later change to Starter.josfPort does not affect this server.
        int josfPort = Starter.josfPort;
        // A shared executor is looked up by name: other code that creates one called
        // "action-executor" on this Vert.x instance gets the same pool. Work submitted to it runs
        // on worker threads instead of the event loop that serves every other route below.
        actionExecutor = vertx.createSharedWorkerExecutor("action-executor");
        // A single router receives every request. Its handlers are tried in the order they are
        // added, and several route pairs below depend on that order.
        Router router = Router.router(vertx);

        // Added first and on every path, so each later handler has the whole body available. A
        // limit of -1 disables the size cap, so a request body of any size is read in full before
        // a route handler runs.
        router.route().handler(BodyHandler.create().setBodyLimit(-1));
        CorsHandler corsHandling = CorsHandler.create()
                .addRelativeOrigin("^https?://(localhost|127\\.0\\.0\\.1|\\[::1\\])(:\\d+)?$")
                .allowedMethod(HttpMethod.GET)
                .allowedMethod(HttpMethod.POST)
                .allowedMethod(HttpMethod.OPTIONS)
                .allowedMethod(HttpMethod.PATCH)
                .allowedMethod(HttpMethod.PUT)
                .allowedMethod(HttpMethod.DELETE)
                .allowedHeader("Access-Control-Allow-Method")
                .allowedHeader("Access-Control-Allow-Origin")
                .allowedHeader("Content-Type")
                .allowedHeader("project-id");
        // The app served at /josf-app/ calls the API from the server's own origin, by whatever host
        // name it was opened; other origins go through the CORS check.
        router.route().handler(ctx -> {
            // Browsers send Origin on cross-origin requests and on many same-origin non-GET
            // requests. It can be absent, for example on a plain navigation or from a non-browser
            // client.
            String origin = ctx.request().getHeader("Origin");
            if (origin != null && origin.equals(ctx.request().scheme() + "://" + ctx.request().host())) {
                // A matching origin goes straight on to the routes, without the CORS handler
                // adding or checking anything.
                ctx.next();
            } else {
                // Every other request, including those without an Origin header, is handed to the
                // CORS handler. It answers preflight OPTIONS requests and checks the origin
                // against the regex and the allowed methods and headers before the request can
                // continue.
                corsHandling.handle(ctx);
            }
        });

        // general
        router.get("/api/workspace")
                .handler(WorkspaceRoutes::read);
        router.get("/api/workspace/project-default-location")
                .handler(WorkspaceRoutes::getDefaultProjectLocation);
        // A path parameter matches exactly one segment. A project location that contains slashes
        // must therefore be percent-encoded, for example a%2Fb for a/b, to reach this route as a
        // single path value.
        router.get("/api/workspace/project/:path")
                .handler(WorkspaceRoutes::getProjectProspectInformation);
        router.post("/api/workspace/project")
                .handler(WorkspaceRoutes::createProject);
        router.put("/api/workspace/project")
                .handler(WorkspaceRoutes::updateProjectName);
        router.put("/api/workspace/ai")
                .handler(WorkspaceRoutes::updateAiSettings);
        router.patch("/api/workspace/project/:id")
                .handler(WorkspaceRoutes::updateProjectVersion);
        router.delete("/api/workspace/project/:id")
                .handler(WorkspaceRoutes::deleteProject);
        // Both maintenance routes share one handler. Without the extra segment the handler gets no
        // maintenancePart path parameter; with /maintenance/x it gets "x".
        router.get("/api/workspace/project-analysis/maintenance")
                .handler(AnalyserRoutes::analyseProjectMaintenance);
        router.get("/api/workspace/project-analysis/maintenance/:maintenancePart")
                .handler(AnalyserRoutes::analyseProjectMaintenance);
        router.get("/api/workspace/project-analysis/migration")
                .handler(AnalyserRoutes::analyseProjectMigration);
        router.put("/api/workspace/project/description")
                .handler(WorkspaceRoutes::setProjectDescription);
        // Registered before GET /api/test/:id. A GET on /api/test/open-context-socket is therefore
        // tried here first, instead of open-context-socket being read as an id.
        router.get("/api/test/open-context-socket")
                .handler(TestContextRoutes::openSocket);
        // POST /api/test and POST /api/test/:title reach the same start handler; only the second
        // supplies a title parameter.
        router.post("/api/test")
                .handler(TestContextRoutes::start);
        router.post("/api/test/:title")
                .handler(TestContextRoutes::start);
        router.post("/api/test/debug/:title")
                .handler(TestContextRoutes::startDebug);
        router.delete("/api/test/:id")
                .handler(TestContextRoutes::stop);
        router.get("/api/test/:id")
                .handler(TestContextRoutes::read);
        // The two variables routes differ only in segment count. PUT /api/test/variables/a/b goes
        // to updateVariables with emptyReplacement "a" and id "b". PUT /api/test/variables/b goes
        // to bufferToText with id "b".
        router.put("/api/test/variables/:emptyReplacement/:id")
                .handler(TestContextRoutes::updateVariables);
        router.put("/api/test/mock/:id")
                .handler(TestContextRoutes::applyMock);
        // Both the test context and the mock are named in the path. For example,
        // /api/test/mock/7/3 gives ctxId "7" and mockId "3".
        router.delete("/api/test/mock/:ctxId/:mockId")
                .handler(TestContextRoutes::deleteMock);
        router.put("/api/test/variables/:id")
                .handler(TestContextRoutes::bufferToText);
        router.get("/api/test/read-browser/:id")
                .handler(TestContextRoutes::pingBrowser);
        // Storable-object lists below the top level are keyed by their parent's id in the path:
        // page actions by :pageId, resources by :hostId and requests by :resourceId.
        router.get("/api/storable-objects/pages")
                .handler(PageObjectController::readStorableObjectPages);
        router.get("/api/storable-objects/page-actions/:pageId")
                .handler(PageObjectController::readStorableObjectPageActions);
        router.get("/api/storable-objects/hosts")
                .handler(ApiHostController::readStorableObjectHosts);
        router.get("/api/storable-objects/resources/:hostId")
                .handler(ResourceRoutes::readStorableObjectResources);
        router.get("/api/storable-objects/requests/:resourceId")
                .handler(RequestRoutes::readStorableObjectRequests);
        // WebDriverSession::start is bound to GET, so a plain GET on /api/webdriver/:contextId
        // starts a session, while DELETE on the same path stops it.
        router.get("/api/webdriver/:contextId")
                .handler(WebDriverSession::start);
        router.delete("/api/webdriver/:contextId")
                .handler(WebDriverSession::stop);
        // PUT /api/webdriver/update and PUT /api/webdriver have different segment counts, so
        // updateDriver and updateDriverList never compete for a request.
        router.put("/api/webdriver/update")
                .handler(ReceivePorts::updateDriver);
        router.get("/api/webdriver")
                .handler(ReceivePorts::driverList);
        router.get("/api/webdriver/download/driver/:driverName")
                .handler(WebDriverSession::downloadDrivers);
        router.put("/api/webdriver")
                .handler(ReceivePorts::updateDriverList);
        router.get("/api/webdriver/screenshot/:id")
                .handler(WebDriverSession::getScreenshot);
        router.get("/api/webdriver/read/:id")
                .handler(WebDriverSession::ping);
        // Environment CRUD uses the singular /api/environment prefix, while reorder sits under the
        // plural /api/environments. A PUT to /api/environment/reorder matches none of these
        // routes.
        router.get("/api/environment")
                .handler(EnvironmentModelRoutes::read);
        router.put("/api/environment")
                .handler(EnvironmentModelRoutes::update);
        router.post("/api/environment")
                .handler(EnvironmentModelRoutes::create);
        router.put("/api/environments/reorder")
                .handler(EnvironmentModelRoutes::reorder);
        router.delete("/api/environment/:id")
                .handler(EnvironmentModelRoutes::delete);
        router.put("/api/environment/set-active")
                .handler(EnvironmentModelRoutes::activate);
        // The extra :contextId segment sends this request to EnvironmentVariableRoutes instead of
        // the plain set-active handler above, so activation tied to a test context is handled
        // separately.
        router.put("/api/environment/set-active/:contextId")
                .handler(EnvironmentVariableRoutes::activateAndLoad);
        router.put("/api/environment/deactivate")
                .handler(EnvironmentModelRoutes::deactivate);
        router.get("/api/variable")
                .handler(VariableModelRoutes::read);
        router.put("/api/variable")
                .handler(VariableModelRoutes::update);
        router.post("/api/variable")
                .handler(VariableModelRoutes::create);
        router.delete("/api/variable/:id")
                .handler(VariableModelRoutes::delete);
        router.get("/api/environment-variables")
                .handler(EnvironmentVariableRoutes::readAll);
        // Takes two ids in order: /api/environment-variable/5/9 gives environmentId "5" and
        // variableId "9".
        router.get("/api/environment-variable/:environmentId/:variableId")
                .handler(EnvironmentVariableRoutes::readVariable);
        router.put("/api/environment-variable")
                .handler(EnvironmentVariableRoutes::update);
        router.post("/api/environment-variable")
                .handler(EnvironmentVariableRoutes::create);
        router.delete("/api/environment-variable/:id")
                .handler(EnvironmentVariableRoutes::delete);
        // The list, count and screenshot queries are POSTs without path parameters, so their input
        // can only come from the request body read by the BodyHandler.
        router.post("/api/webelement/list")
                .handler(WebElementRoutes::getAllElements);
        router.post("/api/webelement/countByFilter")
                .handler(WebElementRoutes::countAllElements);
        router.post("/api/webelement/screenshot")
                .handler(WebElementRoutes::screenshotWebElement);
        router.post("/api/webelement/countByStrategy")
                .handler(WebElementRoutes::countWebElementsByStrategy);
        router.get("/api/webelement/locators")
                .handler(WebElementRoutes::getAllLocators);
        // Folder and item operations never share a route. GET /path has one more segment than the
        // bare listing, and DELETE /folder/:directory has two segments after the prefix against
        // one for /:id.
        router.get("/api/mock-collection/path")
                .handler(MockRoutes::getDirectoryStructure);
        router.get("/api/mock-collection")
                .handler(MockRoutes::readAll);
        router.post("/api/mock-collection")
                .handler(MockRoutes::create);
        router.put("/api/mock-collection")
                .handler(MockRoutes::update);
        router.delete("/api/mock-collection/:id")
                .handler(MockRoutes::delete);
        router.delete("/api/mock-collection/folder/:directory")
                .handler(MockRoutes::deleteDirectory);
        router.post("/api/mock-collection/folder")
                .handler(MockRoutes::createDirectory);
        router.put("/api/mock-collection/move")
                .handler(MockRoutes::move);
        // Recording and debugging both start from a GET. The debug route puts the project before
        // the context, for example /api/mock/debug/p1/c2.
        router.get("/api/mock/record/:ctxId")
                .handler(MockRoutes::startRecording);
        router.get("/api/mock/debug/:projectId/:ctxId")
                .handler(MockRoutes::startDebugging);
        router.get("/api/page-object")
                .handler(PageObjectController::readAll);
        router.put("/api/page-object")
                .handler(PageObjectController::update);
        // Has the same shape as DELETE /api/page-object/:path/:id but is registered first. A
        // request on variable-list/... is therefore tried here before "variable-list" could be
        // taken as a path.
        router.delete("/api/page-object/variable-list/:actionId")
                .handler(PageObjectController::removeVariableInReferredObjects);
        router.get("/api/page-object/action-usage/:id")
                .handler(PageObjectController::collectPageActionUsage);
        router.put("/api/page-object/page-action/resolve")
                .handler(PageObjectController::resolvePageActions);
        router.put("/api/page-object/page-action/remove")
                .handler(PageObjectController::deletePageActions);
        router.get("/api/page-object/object-usage/:id")
                .handler(PageObjectController::collectPageObjectUsage);
        router.put("/api/page-object/page-object/resolve")
                .handler(PageObjectController::resolvePageObjects);
        router.put("/api/page-object/page-object/remove")
                .handler(PageObjectController::deletePageObjects);
        // Registered ahead of GET /api/page-object/:id, so /api/page-object/path is tried as the
        // directory listing before "path" could be read as an id. The blueprint, API host,
        // step-definition and data-storage listings below keep the same order.
        router.get("/api/page-object/path")
                .handler(PageObjectController::getDirectoryStructure);
        router.get("/api/page-object/:id")
                .handler(PageObjectController::read);
        // The :path value is one segment, so a nested location is sent percent-encoded;
        // folder%2Fpage arrives as the path folder/page.
        router.get("/api/page-object/path/:path")
                .handler(PageObjectController::getModelByPath);
        router.delete("/api/page-object/:path/:id")
                .handler(PageObjectController::moveToTrash);
        router.put("/api/page-object/rename")
                .handler(PageObjectController::rename);
        router.put("/api/page-object/move")
                .handler(PageObjectController::move);
        router.post("/api/page-object/duplicate/:path/:title")
                .handler(PageObjectController::duplicate);
        router.post("/api/page-object/add/folder")
                .handler(PageObjectController::createDirectory);
        router.post("/api/page-object/add/page-object")
                .handler(PageObjectController::create);
        router.get("/api/action")
                .handler(TestActionTranslator::getListOfActions);
        // The only handler that receives the worker pool. A lambda is needed because
        // ActionRoutes.execute takes the executor as a second argument next to the context.
        router.put("/api/v2/action")
                .handler(ctx -> ActionRoutes.execute(ctx, actionExecutor));
        router.post("/api/ai/form-filler")
                .handler(AIRoutes::formFiller);
        router.get("/api/ai/gpt/:projectId")
                .handler(AIRoutes::initGPT);
        router.get("/api/settings")
                .handler(JosfSettingsRoutes::read);
        router.put("/api/settings")
                .handler(JosfSettingsRoutes::update);
        router.get("/api/functions")
                .handler(JosfFunctionsRoutes::readAll);

        // Traditional test cases are saved with POST on /update rather than PUT. Folder and
        // test-case creation sit under /api/testcases/add, without the traditional segment.
        router.post("/api/testcases/traditional/update")
                .handler(TraditionalTestCaseRoutes::update);
        router.get("/api/testcases/traditional")
                .handler(TraditionalTestCaseRoutes::getDirectoryStructure);
        router.get("/api/testcases/traditional/id/:id")
                .handler(TraditionalTestCaseRoutes::read);
        router.get("/api/testcases/traditional/path/:path")
                .handler(TraditionalTestCaseRoutes::getTestcaseByPath);
        // Moving to trash takes both location and id. For example,
        // /api/testcases/traditional/suites/12 gives path "suites" and id "12".
        router.delete("/api/testcases/traditional/:path/:id")
                .handler(TraditionalTestCaseRoutes::moveToTrash);
        router.put("/api/testcases/traditional/rename")
                .handler(TraditionalTestCaseRoutes::rename);
        router.put("/api/testcases/traditional/move")
                .handler(TraditionalTestCaseRoutes::move);
        router.post("/api/testcases/traditional/duplicate/:path/:title")
                .handler(TraditionalTestCaseRoutes::duplicate);
        router.post("/api/testcases/add/folder")
                .handler(TraditionalTestCaseRoutes::createDirectory);
        router.post("/api/testcases/add/testcase")
                .handler(TraditionalTestCaseRoutes::createTestcase);
        // Tag and query filters are single path segments. A query containing / or ? must be
        // percent-encoded to arrive whole, since an unencoded ? would start the query string.
        router.get("/api/testcases/filter/tag/:tag")
                .handler(TraditionalTestCaseRoutes::getTestCasesByTagname);
        router.get("/api/testcases/filter/query/:query")
                .handler(TraditionalTestCaseRoutes::getTestCasesByFilterQuery);
        router.get("/api/testcases/tag")
                .handler(TraditionalTestCaseRoutes::getAllAvailableTags);


        // Certificates are addressed by :alias. POST /certificate/dry-run is a longer literal path
        // than POST /certificate, so a dry run never reaches add.
        router.get("/api/security/certificate")
                .handler(CertificateRoutes::readAll);
        router.get("/api/security/certificate/:alias")
                .handler(CertificateRoutes::read);
        router.post("/api/security/certificate")
                .handler(CertificateRoutes::add);
        router.post("/api/security/certificate/dry-run")
                .handler(CertificateRoutes::dryRun);
        router.delete("/api/security/certificate/:alias")
                .handler(CertificateRoutes::delete);
        router.put("/api/security/certificate/enable/:alias")
                .handler(CertificateRoutes::enable);

        // Project unlocking and the lock check are keyed by :projectId, while the key routes
        // further down use :alias.
        router.post("/api/security/unlock/:projectId")
                .handler(SecretStorageRoutes::unlockProject);
        // The GET routes on /api/security/secret differ only in segment count: none gives getKeys,
        // one value gives isProjectUnlocked, and two give existsInEnvironment.
        router.get("/api/security/secret/:projectId")
                .handler(SecretStorageRoutes::isProjectUnlocked);
        router.get("/api/security/secret")
                .handler(SecretStorageRoutes::getKeys);
        router.get("/api/security/secret/:environmentId/:alias")
                .handler(SecretStorageRoutes::existsInEnvironment);
        router.post("/api/security/secret")
                .handler(SecretStorageRoutes::createStorage);
        router.put("/api/security/secret")
                .handler(SecretStorageRoutes::updateKeystorePassword);
        router.put("/api/security/secret/:alias")
                .handler(SecretStorageRoutes::setKey);
        router.delete("/api/security/secret/:alias")
                .handler(SecretStorageRoutes::deleteKey);
        // Has two segments after /secret while DELETE /secret/:alias has one, so a revoke request
        // never lands on deleteKey.
        router.delete("/api/security/secret/revoke/:projectId")
                .handler(SecretStorageRoutes::revokeEncryption);
        // Integration keys use one path for all four methods: POST sets, PUT updates, GET checks
        // availability and DELETE removes.
        router.post("/api/security/integration/:alias")
                .handler(SecretStorageRoutes::setIntegrationKey);
        router.put("/api/security/integration/:alias")
                .handler(SecretStorageRoutes::updateIntegrationKey);
        router.get("/api/security/integration/:alias")
                .handler(SecretStorageRoutes::isSecretAvailable);
        router.delete("/api/security/integration/:alias")
                .handler(SecretStorageRoutes::deleteIntegrationKey);

        router.get("/api/blueprint")
                .handler(BlueprintController::readAll);
        router.post("/api/blueprint/add/blueprint")
                .handler(BlueprintController::create);
        router.post("/api/blueprint/add/api")
                .handler(BlueprintController::getListOfScans);
        router.post("/api/blueprint/import/blueprint/:id")
                .handler(BlueprintController::importBlueprint);
        router.post("/api/blueprint/download/blueprint/:id")
                .handler(BlueprintController::downloadBlueprint);
        // Has four segments after /blueprint, so it cannot clash with GET
        // /api/blueprint/:modelId/:blueprintId. For example, /api/blueprint/import/blueprint/a/b/c
        // yields modelId "a", originalId "b" and modifiedId "c".
        router.get("/api/blueprint/import/blueprint/:modelId/:originalId/:modifiedId")
                .handler(BlueprintController::compareBlueprints);
        router.post("/api/blueprint/add/folder")
                .handler(BlueprintController::createDirectory);
        router.put("/api/blueprint/rename")
                .handler(BlueprintController::rename);
        router.put("/api/blueprint/move")
                .handler(BlueprintController::move);
        router.delete("/api/blueprint/:id")
                .handler(BlueprintController::moveToTrash);
        router.post("/api/blueprint/duplicate/:path/:title")
                .handler(BlueprintController::duplicate);
        router.get("/api/blueprint/path")
                .handler(BlueprintController::getDirectoryStructure);
        router.get("/api/blueprint/:id")
                .handler(BlueprintController::read);
        // Two segments go to adaptBlueprint, one to read and the literal /path to the listing.
        // /api/blueprint/m1/b2 gives modelId "m1" and blueprintId "b2".
        router.get("/api/blueprint/:modelId/:blueprintId")
                .handler(BlueprintController::adaptBlueprint);
        router.put("/api/blueprint")
                .handler(BlueprintController::update);

        router.post("/api/export/testmonitor")
                .handler(TestmonitorRoutes::exportPlaybookResult);

        // Gherkin features are read and updated through POSTs on features/get and features/update.
        // Unlike the :path routes of the other models, the feature to use is not part of the URL.
        router.post("/api/testcases/gherkin/add/file")
                .handler(GherkinRoutes::createGherkinTestCase);
        router.post("/api/testcases/gherkin/add/folder")
                .handler(GherkinRoutes::createDirectory);
        router.put("/api/testcases/gherkin/move")
                .handler(GherkinRoutes::move);
        router.post("/api/testcases/gherkin/duplicate/:path/:title")
                .handler(GherkinRoutes::duplicate);
        router.get("/api/testcases/gherkin/scenario/filter/tag/:tag")
                .handler(GherkinRoutes::getScenariosByTagname);
        router.get("/api/testcases/gherkin/scenario/filter/query/:query")
                .handler(GherkinRoutes::getScenariosByFilterQuery);
        router.get("/api/testcases/gherkin/features")
                .handler(GherkinRoutes::getGherkinDirectoryStructure);
        router.post("/api/testcases/gherkin/features/get")
                .handler(GherkinRoutes::getFeature);
        router.post("/api/testcases/gherkin/features/update")
                .handler(GherkinRoutes::updateFeature);
        router.get("/api/testcases/gherkin/tag")
                .handler(GherkinRoutes::readAllAvailableTags);
        // All step-definition calls under the gherkin prefix are POSTs with no path parameter, so
        // each takes its input from the body.
        router.post("/api/testcases/gherkin/stepdefinition/get")
                .handler(StepDefinitionRoutes::getImplementedStepDefinition);
        router.post("/api/testcases/gherkin/stepdefinition/setBuffers")
                .handler(StepDefinitionRoutes::setBuffers);
        router.post("/api/testcases/gherkin/stepdefinition/setStepArgument")
                .handler(StepDefinitionRoutes::setStepArgument);

        router.get("/api/step-definition")
                .handler(StepDefinitionController::readAll);
        router.put("/api/step-definition")
                .handler(StepDefinitionController::update);
        router.get("/api/step-definition/path")
                .handler(StepDefinitionController::getDirectoryStructure);
        router.get("/api/step-definition/:id")
                .handler(StepDefinitionController::read);
        router.delete("/api/step-definition/:path/:id")
                .handler(StepDefinitionController::moveToTrash);
        // Unlike the other models, rename takes the :path in the URL. renameFolder takes both old
        // and new path as segments, for example /renameFolder/a/b, and duplicate takes only :path,
        // without a title.
        router.put("/api/step-definition/rename/:path")
                .handler(StepDefinitionController::rename);
        router.put("/api/step-definition/renameFolder/:path/:newPath")
                .handler(StepDefinitionController::renameFolder);
        router.put("/api/step-definition/move")
                .handler(StepDefinitionController::move);
        router.post("/api/step-definition/duplicate/:path")
                .handler(StepDefinitionController::duplicate);
        router.post("/api/step-definition/add/folder")
                .handler(StepDefinitionController::createDirectory);
        router.post("/api/step-definition/add/step-definition")
                .handler(StepDefinitionController::create);

        // The trashed file's location is the single :path segment, so nested paths need
        // percent-encoded slashes. Rename is a POST with no path parameter.
        router.delete("/api/file/moveToTrash/:path")
                .handler(FileManagerRoutes::moveToTrash);
        router.post("/api/file/rename")
                .handler(FileManagerRoutes::rename);

        // Create and update use the bare /api/playbook path with no id segment. Read and delete
        // name the playbook by :id.
        router.post("/api/playbook")
                .handler(PlayBookRoutes::create);
        router.put("/api/playbook")
                .handler(PlayBookRoutes::update);
        router.get("/api/playbook/:id")
                .handler(PlayBookRoutes::read);
        router.get("/api/playbook")
                .handler(PlayBookRoutes::readAll);
        router.delete("/api/playbook/:id")
                .handler(PlayBookRoutes::delete);
        // Runs are nested under their playbook. POST /api/playbook-run/p1 creates a run for p1,
        // and GET /api/playbook-run/p1/r2 reads run r2 of it.
        router.post("/api/playbook-run/:playbookId")
                .handler(PlayBookRunRoutes::create);
        router.post("/api/playbook-run/:playbookId/merge")
                .handler(PlayBookRunRoutes::merge);
        router.get("/api/playbook-run/:playbookId")
                .handler(PlayBookRunRoutes::readAll);
        router.get("/api/playbook-run/:playbookId/:runId")
                .handler(PlayBookRunRoutes::read);
        router.get("/api/playbook-run/:playbookId")
                .handler(PlayBookRunRoutes::readAll);
        // The date comes before the playbook id. A date written with slashes would split into
        // extra segments and match no route, so it must be sent without / or percent-encoded.
        router.get("/api/playbook-run-titles/before/:date/:playbookId")
                .handler(PlayBookRunRoutes::readRunsFromDate);
        // Has the same shape as DELETE /api/playbook-run/:playbookId/:runId and is registered
        // before it. DELETE /api/playbook-run/before/x/p1 is therefore tried as a date purge
        // first, not as run p1 of a playbook named "before".
        router.delete("/api/playbook-run/before/:date/:playbookId")
                .handler(PlayBookRunRoutes::deleteAllFromDate);
        router.delete("/api/playbook-run/:playbookId/:runId")
                .handler(PlayBookRunRoutes::delete);

        // The v3 reads list hosts, resources and requests each in one call with no parent id,
        // alongside the per-parent routes below.
        router.get("/api/api-modelling/v3/host")
                .handler(ApiHostController::readAllV3);
        router.get("/api/api-modelling/v3/resource")
                .handler(ResourceRoutes::readAllV3);
        router.get("/api/api-modelling/v3/request")
                .handler(RequestRoutes::readAllV3);

        router.get("/api/api-modelling/host")
                .handler(ApiHostController::readAll);
        router.put("/api/api-modelling/host")
                .handler(ApiHostController::update);
        // Definitions are attached to an existing host named by :hostId, either from raw text or
        // from a URL. The import routes further down take no host id at all.
        router.put("/api/api-modelling/host/raw-definition/:hostId")
                .handler(ApiHostController::addRawDefinitionToHost);
        router.put("/api/api-modelling/host/url-definition/:hostId")
                .handler(ApiHostController::addURLDefinitionToHost);
        router.get("/api/api-modelling/host/definition/:hostId")
                .handler(ApiHostController::getDefinitions);
        router.get("/api/api-modelling/host/path")
                .handler(ApiHostController::getDirectoryStructure);
        router.get("/api/api-modelling/host/:id")
                .handler(ApiHostController::read);
        router.get("/api/api-modelling/host/path/:path")
                .handler(ApiHostController::getModelByPath);
        router.delete("/api/api-modelling/host/:path/:id")
                .handler(ApiHostController::moveToTrash);
        router.put("/api/api-modelling/host/rename")
                .handler(ApiHostController::rename);
        router.put("/api/api-modelling/host/move")
                .handler(ApiHostController::move);
        router.post("/api/api-modelling/host/duplicate/:path/:title")
                .handler(ApiHostController::duplicate);
        router.post("/api/api-modelling/host/add/folder")
                .handler(ApiHostController::createDirectory);
        router.post("/api/api-modelling/host/add/host")
                .handler(ApiHostController::create);
        router.post("/api/api-modelling/import/definition/url")
                .handler(HostRoutes::importFromDefinition);
        router.post("/api/api-modelling/import/definition/raw")
                .handler(HostRoutes::importFromRawDefinition);
        // Resources are listed under their host and requests under their resource, while a single
        // resource or request is read, updated or deleted by its own id.
        router.get("/api/api-modelling/host/:id/resources")
                .handler(ResourceRoutes::readAll);
        router.post("/api/api-modelling/resource")
                .handler(ResourceRoutes::create);
        router.put("/api/api-modelling/resource")
                .handler(ResourceRoutes::update);
        router.get("/api/api-modelling/resource/:id")
                .handler(ResourceRoutes::read);
        router.delete("/api/api-modelling/resource/:id")
                .handler(ResourceRoutes::delete);
        router.get("/api/api-modelling/resource/:id/requests")
                .handler(RequestRoutes::readAll);
        router.post("/api/api-modelling/request")
                .handler(RequestRoutes::create);
        router.put("/api/api-modelling/request")
                .handler(RequestRoutes::update);
        router.get("/api/api-modelling/request/:id")
                .handler(RequestRoutes::read);
        router.delete("/api/api-modelling/request/:id")
                .handler(RequestRoutes::delete);

        router.get("/api/api-modelling/request/:id/usages")
                .handler(RequestRoutes::getRequestReferences);
        router.put("/api/api-modelling/request/:id/resolve-variables")
                .handler(RequestRoutes::removeVariableInReferredObjects);
        // Sending is bound to a test context by the segment before /send, for example POST
        // /api/api-modelling/c1/send.
        router.post("/api/api-modelling/:ctxId/send")
                .handler(ApiModellingRoutes::send);
        // The path to parse is one segment, so a URL path with slashes has to be percent-encoded
        // into it.
        router.post("/api/api-modelling/parse-path/:path")
                .handler(ApiModellingRoutes::pathParser);
        router.post("/api/api-modelling/generate/jsonpath")
                .handler(ApiModellingRoutes::jsonPathGenerator);
        router.post("/api/api-modelling/generate/xpath")
                .handler(ApiModellingRoutes::xPathGenerator);

        router.get("/api/custom-logins")
                .handler(CustomAPILoginRoutes::read);
        router.post("/api/custom-logins")
                .handler(CustomAPILoginRoutes::create);
        router.delete("/api/custom-logins/:loginId")
                .handler(CustomAPILoginRoutes::delete);
        // The connection test has no path parameter, so what it connects to can only come from the
        // request body.
        router.post("/api/database-modelling/test-connection")
                .handler(DatabaseConnectionRoutes::testConnection);
        router.get("/api/database-configuration/path/:path")
                .handler(DatabaseConfigurationController::getModelByPath);
        router.get("/api/database-configuration/path/")
                .handler(DatabaseConfigurationController::getDirectoryStructure);
        router.post("/api/database-configuration/")
                .handler(DatabaseConfigurationController::create);
        router.put("/api/database-configuration/")
                .handler(DatabaseConfigurationController::update);
        router.get("/api/database-configuration/:id")
                .handler(DatabaseConfigurationController::read);
        router.get("/api/database-configuration/")
                .handler(DatabaseConfigurationController::readAll);
        router.post("/api/database-configuration/add/folder")
                .handler(DatabaseConfigurationController::createDirectory);
        router.put("/api/database-configuration/rename")
                .handler(DatabaseConfigurationController::rename);
        router.put("/api/database-configuration/move")
                .handler(DatabaseConfigurationController::move);
        router.delete("/api/database-configuration/:path/:id")
                .handler(DatabaseConfigurationController::moveToTrash);
        router.post("/api/database-configuration/duplicate/:path/:title")
                .handler(DatabaseConfigurationController::duplicate);
        router.get("/api/database-configuration/:id")
                .handler(DatabaseConfigurationController::read);
        router.get("/api/database-modelling/databases")
                .handler(DatabaseConnectionRoutes::getDatabases);
        // The query runs against the database chosen by :databaseId, and the query itself can only
        // come from the body.
        router.post("/api/database-modelling/:databaseId/query/execute")
                .handler(DatabaseConnectionRoutes::sendQuery);
        router.get("/api/database-modelling/query-usage/:id")
                .handler(DatabaseConfigurationController::collectQueryUsage);
        // Data-driven storage uses two prefixes: /api/data-driven for the bulk read, the update
        // and the usage lookup, and /api/data-storage for single models, folders and the tree.
        router.put("/api/data-driven")
                .handler(DataDrivenStorageController::update);
        router.get("/api/data-driven")
                .handler(DataDrivenStorageController::readAll);

        router.get("/api/data-driven/usage/:id")
                .handler(DataDrivenStorageController::usage);
        router.get("/api/data-storage/path")
                .handler(DataDrivenStorageController::getDirectoryStructure);
        router.get("/api/data-storage/:id")
                .handler(DataDrivenStorageController::read);
        router.get("/api/data-storage/path/:path")
                .handler(DataDrivenStorageController::getModelByPath);
        router.delete("/api/data-storage/:path/:id")
                .handler(DataDrivenStorageController::moveToTrash);
        router.put("/api/data-storage/rename")
                .handler(DataDrivenStorageController::rename);
        router.put("/api/data-storage/move")
                .handler(DataDrivenStorageController::move);
        router.post("/api/data-storage/duplicate/:path/:title")
                .handler(DataDrivenStorageController::duplicate);
        router.post("/api/data-storage/add/folder")
                .handler(DataDrivenStorageController::createDirectory);
        router.post("/api/data-storage/add/model")
                .handler(DataDrivenStorageController::create);

        // Files are named by path. Delete takes it as the one :path segment and create takes it
        // after add/model, while rename, move and duplicate have no path segment.
        router.get("/api/files")
                .handler(FilesController::readAll);
        router.get("/api/files/usage")
                .handler(FilesController::usage);
        router.get("/api/files/path")
                .handler(FilesController::getDirectoryStructure);
        router.delete("/api/files/:path")
                .handler(FilesController::delete);
        router.put("/api/files/rename")
                .handler(FilesController::rename);
        router.put("/api/files/move")
                .handler(FilesController::move);
        router.post("/api/files/duplicate")
                .handler(FilesController::duplicate);
        router.post("/api/files/add/folder")
                .handler(FilesController::createDirectory);
        router.post("/api/files/add/model/:path")
                .handler(FilesController::create);

        // The shutdown handler needs the Vert.x instance as well as the context, so it is wrapped
        // in a lambda like the action route.
        router.get("/api/system/shutdown")
                .handler(ctx -> SystemRoutes.shutdown(ctx, vertx));
        router.get("/api/version")
                .handler(VersionRoutes::getVersion);
        router.get("/api/logs")
                .handler(LogRoutes::getAllLogPaths);
        router.get("/api/logs/:path")
                .handler(LogRoutes::getLogging);
        router.get("/api/telemetry/config")
                .handler(TelemetryRoutes::getTelemetryConfig);
        router.post("/api/telemetry/config")
                .handler(TelemetryRoutes::updateTelemetryConfig);
        router.get("/api/licence")
                .handler(LicenceRoutes::getLicence);
        router.put("/api/licence")
                .handler(LicenceRoutes::updateLicence);
        router.put("/api/licence/validate")
                .handler(LicenceRoutes::validateLicenceFile);
        // Git operations share /api/vcs/git and differ by method: GET fetches, POST pushes, PUT
        // pulls, PATCH commits and DELETE stops a merge. The /branch path maps GET, POST and PUT
        // to listing, switching and merging.
        router.post("/api/vcs/git/init")
                .handler(GitRoutes::initRepository);
        router.get("/api/vcs/git")
                .handler(GitRoutes::fetch);
        router.post("/api/vcs/git")
                .handler(GitRoutes::push);
        router.put("/api/vcs/git")
                .handler(GitRoutes::pull);
        router.patch("/api/vcs/git")
                .handler(GitRoutes::commit);
        router.delete("/api/vcs/git")
                .handler(GitRoutes::stopMerge);
        router.get("/api/vcs/git/softReset")
                .handler(GitRoutes::softReset);
        router.get("/api/vcs/git/branch")
                .handler(GitRoutes::getBranches);
        router.post("/api/vcs/git/branch")
                .handler(GitRoutes::switchBranch);
        router.put("/api/vcs/git/branch")
                .handler(GitRoutes::mergeBranch);
        router.delete("/api/vcs/git/branch/:name")
                .handler(GitRoutes::deleteBranch);
        router.post("/api/vcs/git/applyChoicesAndSync")
                .handler(GitRoutes::applyChoicesAndSync);
        router.get("/api/vcs/git/conflictingFiles")
                .handler(GitRoutes::getConflictingFiles);
        router.get("/api/vcs/git/hasVCS")
                .handler(GitRoutes::hasVCS);
        router.get("/api/vcs/git/log")
                .handler(GitRoutes::getLog);
        router.post("/api/vcs/git/test-credentials")
                .handler(GitRoutes::testCredentials);
        router.post("/api/vcs/git/test-repo-connection")
                .handler(GitRoutes::testRepoConnection);
        router.get("/api/vcs/git/openLog")
                .handler(GitRoutes::openLog);
        router.get("/api/season-images/:imageName")
                .handler(SeasonImagesRoutes::getImages);
        // Both migrations use PATCH on their own literal path, with no identifier in the URL.
        router.patch("/api/migrate/test-step")
                .handler(TestStepMigrationRoutes::migrateTestStep);
        router.patch("/api/migrate/group-condition")
                .handler(TestStepMigrationRoutes::migrateGroupCondition);
        router.post("/api/parameterize/json")
                .handler(JsonParametizerRoutes::parameterize);

        // If building the static handler throws, only the /josf-app/ route is missing; the API
        // routes above stay registered and the server below still starts.
        try {
            // FileSystemAccess.ROOT lets webappPath be an absolute directory as well as a relative
            // one. Without the config key, the relative directory josf-app is used.
            StaticHandler appServe = StaticHandler.create(FileSystemAccess.ROOT, Starter.config.getString("webappPath", "josf-app"));
            // With caching off, the handler neither sends cache headers nor keeps file properties
            // cached, so a rebuilt app is picked up on the next request without a restart.
            appServe.setCachingEnabled(false);
            // Added after every API route and limited to the /josf-app/ prefix, so /api requests
            // never reach it. /josf-app/index.html maps to index.html inside the web app
            // directory.
            router.route("/josf-app/*").handler(appServe);

        } catch (Exception e) {
            // The exception is logged and otherwise ignored, so start goes on to bind the port.
            log.error("Something wen't wrong setting webapp: ", e);
        }

        // The router becomes the request handler of a new HTTP server. Binding is asynchronous,
        // and the callback settles the start promise either way.
        vertx.createHttpServer().requestHandler(router).listen(josfPort, result -> {
            if (result.succeeded()) {
                // Completing here marks the deployment as successful only once the port is
                // actually bound.
                promise.complete();
                log.info("JOSF started succesfully!");
            } else {
                Throwable cause = result.cause();
                // The promise is failed with the bind error before the banner is built, so whoever
                // deployed this verticle gets the real cause.
                promise.fail(cause);
                // %s is the only format placeholder and the text holds no other % sign, so
                // String.format below only inserts the port, giving `8080` for port 8080.
                String errorMessage =
                        "\n" +
                                "  ______ _____  _____   ____  _____  \n" +
                                " |  ____|  __ \\|  __ \\ / __ \\|  __ \\ \n" +
                                " | |__  | |__) | |__) | |  | | |__) |\n" +
                                " |  __| |  _  /|  _  /| |  | |  _  / \n" +
                                " | |____| | \\ \\| | \\ \\| |__| | | \\ \\ \n" +
                                " |______|_|  \\_\\_|  \\_\\\\____/|_|  \\_\\\n" +
                                "                                     \n" +
                                "\n" +
                                "Unable to start JOSF.\n" +
                                "Current port settings is set to `%s`. \n" +
                                "Change the http.port property in `api/src/main/conf/config.json` to an unused port.\n" +
                                "JOSF was already running. This instance will selfdestruct.\n" +
                                "\n" +
                                "     _.-^^---....,,--       \n" +
                                " _--                  --_  \n" +
                                "<                        >)\n" +
                                "|                         | \n" +
                                " \\._                   _./  \n" +
                                "    ```--. . , ; .--'''       \n" +
                                "          | |   |             \n" +
                                "       .--||  | |--.   \n" +
                                "       `-----------'   \n" +
                                "          | ;  :|     \n" +
                                " _____.,-@@@@@@@@@~,._____\n";
                // The port is inserted into the banner here and the result is logged as one error
                // entry, followed by the cause on its own.
                log.error(String.format(errorMessage, josfPort));
                log.error(cause);
                // Ends the JVM with status 0, as the banner announces, so every other verticle and
                // server in this process stops with it.
                System.exit(0);
            }
        });
    }
}
