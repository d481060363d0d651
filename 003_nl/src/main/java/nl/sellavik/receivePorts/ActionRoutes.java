/*
 * Runs one test step sent over HTTP against a stored test context and returns the updated step as
 * JSON, with its result, message and timing. The work runs on a worker executor. The step is
 * deserialized and its buffer placeholders are substituted. Then at most one branch runs: a
 * web-style action, an API call, a data-sheet row selection, or a stored database query. For a
 * web-style action, a locator strategy and a typed test object are built, the shared parser builds
 * the action, and the action runs under a timed execution. Failures inside a step are written back
 * onto the step; other failures become an error response, with an HTTP status carried in an atomic
 * counter.
 */
package nl.sellavik.receivePorts;

import com.jayway.jsonpath.InvalidPathException;

import io.vertx.core.WorkerExecutor;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.SQLClient;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import josf.action.ActionExecutor;
import josf.action.ActionParser;
import josf.action.BaseAction;
import josf.action.Result;
import josf.action.Status;
import josf.action.TestData;
import josf.action.api.ApiAction;
import josf.action.common.CommonAction;
import josf.action.common.CommonObject;
import josf.action.database.DatabaseAction;
import josf.action.database.DatabaseObject;
import josf.action.file.FileAction;
import josf.action.file.FileObject;
import josf.action.web.WebAUT;
import josf.action.web.WebAction;
import josf.action.web.WebObject;
import josf.hooks.HooksController;
import josf.locators.CombinedStrategyLocator;
import josf.locators.XPathLocator;
import josf.model.KeyValuePair;
import josf.model.apiModelling.ApiObject;
import josf.model.apiModelling.Host;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.datadriven.DataDrivenStorage;
import josf.model.datadriven.VariableRunData;
import josf.model.datadriven.compare.ConditionalComparator;
import josf.model.pageObjects.PageObject;
import josf.model.pageObjects.exceptions.PageObjectNotFoundException;
import josf.model.testStep.TestObject;
import josf.model.testStep.TestStep;
import josf.model.testStep.actionTypes.QueryResult;
import josf.model.testStep.actionTypes.WebStep;
import josf.object.strategy.ObjectStrategyParser;
import josf.object.strategy.WebObjectStrategy;
import josf.packs.ActionPack;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.databases.DatabaseConfiguration;
import nl.sellavik.models.databases.DatabaseQuery;
import nl.sellavik.receivePorts.api.ApiHostController;
import nl.sellavik.receivePorts.api.RequestRoutes;
import nl.sellavik.receivePorts.api.ResourceRoutes;
import nl.sellavik.receivePorts.databases.DatabaseConfigurationController;
import nl.sellavik.receivePorts.databases.DatabaseConnectionRoutes;
import nl.sellavik.receivePorts.databases.databaseExceptions.QueryExecutionException;
import nl.sellavik.receivePorts.pageObject.PageObjectController;
import nl.sellavik.test.TestContextController;
import nl.sellavik.test.data.objectMap.DataTransformation;
import nl.sellavik.utility.TimedExecution;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.openqa.selenium.By;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriverException;

import webApp.Starter;

public class ActionRoutes {

    /**
     * Shared across all requests and built once from the registered action classes. It builds the
     * action to execute, and it also serves as the probe used by the is…Action classifiers below.
     */
    private static final ActionParser actionParser = new ActionParser(ActionPack.getActionClasses());
    private static Logger LOG = Logger.getLogger(ActionRoutes.class.getName());


    /**
     * The HTTP status is only written when the blocking callable has returned. All other results
     * travel through the step fields or the error response that the callable encodes.
     */
    public static void execute(RoutingContext routingContext, WorkerExecutor executorThread){

        // Atomic so the lambda can change it. It starts at 200 and is set to 404, 422 or 500 by
        // the branches below, then read in onSuccess.
        AtomicInteger statusCode = new AtomicInteger(200);
        executorThread.executeBlocking(() -> {

                // The body's contextId selects the live TestContext. An unknown id leaves ctx
                // null, so the assertNotNull below throws AssertionError, and the first outer
                // catch turns that into a 500 response.
                JsonObject request = routingContext.body().asJsonObject();
                JsonObject response = new JsonObject();

                String projectId = routingContext.request().headers().get("project-id");
                // A fresh TimedExecution per request, so the shortened single-attempt settings
                // applied to one step cannot leak into the next request.
                TimedExecution timedExecution = initRetry();
                TestContext ctx = Starter.contextMap.get(request.getString("contextId"));
                // The pattern comes from the FormatDateTime config key, with a millisecond
                // ISO-like default. It is used only for the response timestamp.
                DateFormat dateFormat = new SimpleDateFormat(Starter.config.getString("FormatDateTime", "yyyy-MM-dd'T'HH:mm:ss.SSS"));
                boolean databaseStepFlag = false;

                try {
                    Assert.assertNotNull(ctx);
                    //invoke TestContextController to be able to use methods in controller to execuse queries
                    TestContextController contextController = new TestContextController(ctx);

                    //first: map request to a java object for retrieving xxxAction-name
                    String bufferTranslatedRaw = request.toString();
                    // The raw request text is kept because the setPartialTextBuffer check below
                    // inspects it as a string.
                    TestStep step = ObjectMapper.getMapper().readValue(bufferTranslatedRaw, TestStep.class);
                    //replace data with buffered data
                    if (step.webAction != null) {
                        // Buffers in the locator and in string-valued options are replaced before
                        // the strategy is chosen, so a locator held in a buffer is resolved like a
                        // literal one. A null locator becomes "" because emptyReplacement defaults
                        // to true.
                        step.webAction.object.object = translateBuffers(step.webAction.object.object, ctx);
                        // Non-string option values are left untouched.
                        step.webAction.options.forEach(option -> {
                            if(option.value instanceof String) {
                                option.value = translateBuffers((String) option.value, ctx);
                            }
                        });
                        //set-partial-text-buffer uses hashmarks to denote a part of the text to be saved in de buffer, resulting in a filtered
                        //propertie when using translateBuffers(tags all buffers, strings between sets ##) leading in an error.
                        //Therefore we filter this action of executing translateBuffers
                        if(!bufferTranslatedRaw.contains("\"webAction\":{\"actionName\":\"setPartialTextBuffer\"")) {
                            // The guard is a plain substring test on the compact JSON text, so it
                            // only matches when actionName is the first key of webAction, written
                            // exactly as shown.
                            step.webAction.testdata.data = translateBuffers(step.webAction.testdata.data, ctx);
                        }
                    }

                    // A disabled step runs no hooks and no action; it is still encoded and
                    // returned with status 200.
                    if (step.isDisabled) {
                        step.result = Status.SKIP.name();
                    } else {

                        if (step.webAction != null) {
                            // Stays 0 unless a page object supplies its own index.
                            WebObjectStrategy webObjectStrategy = null;
                            int elementIndex = 0;
                            //detect objectstrategy while reference is saved in buffer
                            switch (step.webAction.object.type) {
                                case "flat":
                                case "raw":
                                case "pageScanner":
                                default:
                                    // With a browser needed, the text is resolved in order. XPath
                                    // or JSON-path text, or text starting with http or ftp, goes
                                    // into an XPathLocator as-is; here a leading xpath= is not
                                    // stripped. Empty text gives no strategy. Anything else goes
                                    // to the strategy parser, which falls back to XPathLocator
                                    // when it rejects the text.
                                    if (stepRequiresWebAUT(step.webAction)) {
                                        if (isXpathOrJsonPath(step.webAction.object.object)) {
                                            webObjectStrategy = new XPathLocator();
                                            webObjectStrategy.setStrategyLocation(step.webAction.object.object);
                                        } else if (isProtocol(step.webAction.object.object)) {
                                            webObjectStrategy = new XPathLocator();
                                            webObjectStrategy.setStrategyLocation(step.webAction.object.object);
                                        } else if ("".equals(step.webAction.object.object)) {
                                            // A null strategy is what lets the is…Action probes
                                            // and the Common/File/Database objects be built
                                            // without a locator.
                                            webObjectStrategy = null;
                                        } else {
                                            try {
                                                ObjectStrategyParser objectStrategyParser = new ObjectStrategyParser();
                                                webObjectStrategy = (WebObjectStrategy) objectStrategyParser.parse(step.webAction.object.object);
                                            } catch (IllegalArgumentException noLocator) {
                                                webObjectStrategy = new XPathLocator();
                                                webObjectStrategy.setStrategyLocation(step.webAction.object.object);
                                            }
                                        }
                                    } else {
                                        // Without a browser, non-empty text is only wrapped in an
                                        // XPathLocator, so that getStrategy() can hand it to the
                                        // database, common or file object built below.
                                        if ("".equals(step.webAction.object.object)) {
                                            webObjectStrategy = null;
                                        } else {
                                            XPathLocator fallBack = new XPathLocator();
                                            fallBack.setStrategyLocation(step.webAction.object.object);
                                            webObjectStrategy = fallBack;
                                        }
                                    }
                                    break;
                                case "pageObjectReference":
                                    // The page object is looked up using the project-id header and
                                    // the reference, and buffers are replaced in each of its
                                    // locators.
                                    PageObject pageObject = PageObjectController.getTestObject(projectId,step.webAction.object.pageObjectReference);
                                    List<TestObject> objectList = pageObject.getTestObjects();
                                    objectList.forEach(object -> object.object = translateBuffers(object.object, ctx));
                                    // The stored index is 1-based text; for example "2" becomes
                                    // element index 1. Non-numeric or missing text makes parseInt
                                    // throw NumberFormatException, an IllegalArgumentException,
                                    // which the outer catch turns into a 500.
                                    elementIndex = Integer.parseInt(translateBuffers(pageObject.getIndex(), ctx)) - 1;
                                    // One locator gives a single strategy; several are merged into
                                    // one combined locator.
                                    webObjectStrategy = combineStrategies(objectList);
                                    break;
                            }
                            // Built from the test data after buffer replacement, unless this is a
                            // setPartialTextBuffer step.
                            TestData testData = new TestData(step.webAction.testdata.data);

                            // An empty actionId is rejected here. A null actionId throws
                            // NullPointerException instead and ends in the generic reference-error
                            // response.
                            if (step.webAction.actionId.length() == 0)
                                throw new IllegalArgumentException("Error: It seems the action was unidentified (actionId was empty).");

                            //analyze
                            josf.action.TestObject testObject;
                            // The probe order decides the family when several could match: web,
                            // then API, database, common, file. The first probe that parses to the
                            // matching action class wins.
                            if (isWebAction(step.webAction.actionId, webObjectStrategy)) {
                                WebAUT aut = null;
                                // Steps such as timed pauses or value comparisons get a WebObject
                                // with a null browser, so they run without an open session.
                                if (stepRequiresWebAUT(step.webAction)) {
                                    aut = contextController.getWebAUT();
                                }
                                testObject = new WebObject(aut, webObjectStrategy, elementIndex);
                            } else if (isApiAction(step.webAction.actionId, webObjectStrategy)) {
                                // API-type actions check the most recent response stored in the
                                // context; without one the assertion fails and the request ends
                                // with a 500.
                                ApiResponse previousApiResponse = ctx.getApiResponse().response;
                                Assert.assertNotNull("Response not found", previousApiResponse);
                                testObject = new ApiObject(previousApiResponse, webObjectStrategy);
                            } else if (isDatabaseAction(step.webAction.actionId, step.webAction.object.object)) {
                                // Database, common and file objects receive the locator text
                                // through getStrategy() when a strategy exists, and their
                                // empty-object form otherwise.
                                if(webObjectStrategy != null) {
                                    testObject = new DatabaseObject(webObjectStrategy.getStrategy());
                                } else {
                                    testObject = new DatabaseObject("empty");
                                }
                            } else if (isCommonAction(step.webAction.actionId, step.webAction.object.object)) {
                                if(webObjectStrategy != null) {
                                    testObject = new CommonObject(webObjectStrategy.getStrategy());
                                } else {
                                    testObject = new CommonObject();
                                }
                            } else if (isFileAction(step.webAction.actionId, step.webAction.object.object)) {
                                if(webObjectStrategy != null) {
                                    testObject = new FileObject(webObjectStrategy.getStrategy());
                                } else {
                                    testObject = new FileObject();
                                }
                            } else {
                                // Caught by the first outer catch, giving a 500 error response
                                // rather than a step result.
                                throw new ApplicationUnderTestException("Unknown action type");
                            }

                            //build
                            BaseAction action = actionParser.parse(step.webAction.actionId,step.webAction.subActionId,testObject, testData, step.webAction.options, ctx);
                            // The executor is created once and reused by every attempt of the
                            // timed execution below.
                            ActionExecutor executor = new ActionExecutor(action);

                            //execute
                            Instant start = Instant.now();
                            try {
                                // The before-hooks sit inside the try, so a failing hook becomes a
                                // step result. Failures earlier in this branch, such as strategy
                                // parsing, skip both hook sets and reach the outer catches.
                                HooksController.runBeforeWebActionHooks(ctx, step);
                                LOG.info("Executing step " + step.toString());

                                //can we choose to retry when failing, or should we skip this step-retry-logic?
                                if (!retryStep(step)) {
                                    //run this step once with a short timeout, without retrying
                                    timedExecution.duration = Duration.ofMillis(500);
                                    // Used for web-family steps that need no browser: one short
                                    // 500 ms attempt instead of the default window of
                                    // showObjectTimeout seconds.
                                    timedExecution.skipRetry = true;
                                    LOG.info("Disable step retry-mechanism for this step only.");
                                }
                                // The lambda is the unit the timed execution runs. Its three
                                // assertions turn a FATAL, ERROR or FAIL status into an
                                // AssertionError, which is what the configured expected exceptions
                                // react to.
                                timedExecution.Execute(() -> {
                                    // Resets the action result before each attempt so that a
                                    // status left by an earlier attempt cannot be read below.
                                    action.setResult(Status.INFO, "");
                                    // Rewritten on each attempt, so it records the start of the
                                    // last attempt.
                                    step.executionTimestamp = Instant.now().toString();
                                    //do the effective execution trigger
                                    executor.execute();

                                    //take a full page screenshot when requested
                                    if (action instanceof WebAction
                                            && "1".equals(step.webAction.takeScreenshot)
                                            && ctx.getWebAUT() != null) {
                                        // The full-page screenshot runs only when takeScreenshot
                                        // is "1" and a browser is attached. If the capture throws,
                                        // the buffer stays empty and the screenshot becomes the
                                        // Base64 of no bytes, an empty string.
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        try {
                                            ImageIO.write(WebElementRoutes.screenshotFullPage(ctx.getWebAUT()), "png", baos);
                                        } catch (IOException | IndexOutOfBoundsException e1) {
                                            LOG.error("Unable to take a full page screenshot", e1);
                                        }
                                        byte[] imageBytes = baos.toByteArray();
                                        step.webAction.screenshot = Base64.getEncoder().encodeToString(imageBytes);
                                    }

                                    // Result, message and elapsed time are copied before the
                                    // assertions. A failing assertion therefore leaves the real
                                    // status, for example FATAL, on the step. The elapsed time
                                    // runs from before the before-hooks, so it includes earlier
                                    // attempts.
                                    step.result = action.getResult().getStatus().toString();
                                    step.message = action.getResult().getMessage();
                                    step.executionTimeMs = Duration.between(start, Instant.now()).toMillis();
                                    MatcherAssert.assertThat(action.getResult().getStatus(), Matchers.is(Matchers.not(Status.FATAL)));
                                    MatcherAssert.assertThat(action.getResult().getStatus(), Matchers.is(Matchers.not(Status.ERROR)));
                                    MatcherAssert.assertThat(action.getResult().getStatus(), Matchers.is(Matchers.not(Status.FAIL)));
                                });
                            } catch (Throwable throwable) {
                                // Errors caught here stay step results; the HTTP status is left at
                                // 200 and the full step is returned.
                                LOG.info("Error in step execution: " + throwable.toString());
                                step.executionTimeMs = Duration.between(start, Instant.now()).toMillis();

                                // isAssignableFrom also matches subclasses of these locator,
                                // selector and state exceptions, and all of them are reported as
                                // ERROR. If the action's object is not a WebObject, the cast
                                // throws, that exception is only logged, and the message is filled
                                // in further down.
                                if (NotFoundException.class.isAssignableFrom(throwable.getClass())
                                        || StaleElementReferenceException.class.isAssignableFrom(throwable.getClass())
                                        || InvalidSelectorException.class.isAssignableFrom(throwable.getClass())
                                        || InvalidElementStateException.class.isAssignableFrom(throwable.getClass())
                                        || InvalidPathException.class.isAssignableFrom(throwable.getClass())
                                        || NoClassDefFoundError.class.isAssignableFrom(throwable.getClass())
                                        || throwable instanceof TimeoutException) {
                                    step.result = Status.ERROR.name();
                                    try {
                                        WebObject webObject = (WebObject) action.getObject();
                                        String locator = "";
                                        // With a raw strategy string available its own text is
                                        // shown; otherwise the parsed By is printed instead.
                                        if (webObject.getObjectStrategy().getStrategy() != null) {
                                            locator = webObject.getObjectStrategy().toString();
                                        } else {
                                            locator = ((WebObject) action.getObject()).getObjectStrategy().parse().toString();
                                        }
                                        step.message = String.format("Unable to locate element by: %s", locator);
                                    } catch (Exception exception) {
                                        LOG.warn(exception.toString());
                                    }
                                } else if (throwable instanceof AssertionError) {
                                    // An AssertionError raised by the status checks finds
                                    // step.result already set at the line before them, so FATAL or
                                    // ERROR is kept. FAIL is only the fallback when no status was
                                    // recorded.
                                    if (step.result == null) {
                                        step.result = Status.FAIL.name();
                                    }
                                }

                                // The failure screenshot is taken for web actions that need a
                                // browser, when at least one browser is open, unless
                                // takeScreenshot is "-1".
                                if (action instanceof WebAction
                                        && ctx.getWebAUTList().size() > 0
                                        && stepRequiresWebAUT(step.webAction)
                                        && !"-1".equals(step.webAction.takeScreenshot)) {
                                    try {
                                        step.webAction.screenshot = WebElementRoutes.getScreenShot(ctx.getWebAUT(), (WebObject) action.getObject());
                                    } catch (Throwable scrollingWentWrong) {
                                        LOG.warn("Something went wrong, scrolling the object into view when creating the screenshot", scrollingWentWrong);
                                        // If the element screenshot fails, for example because
                                        // scrolling to the element fails, a plain Base64
                                        // screenshot of the current browser is used instead.
                                        step.webAction.screenshot = ctx.getWebAUT().getTakesScreenshot().getScreenshotAs(OutputType.BASE64);
                                    }
                                }

                                // Matches only NullPointerException itself, not its subclasses. It
                                // overrides any earlier result and message with the location from
                                // the top stack frame.
                                if (NullPointerException.class.equals(throwable.getClass())) {
                                    String fileName = throwable.getStackTrace()[0].getFileName(); // something like ApplicationTest.java
                                    String methodName = throwable.getStackTrace()[0].getMethodName(); // something like initializationError
                                    int lineNumber = throwable.getStackTrace()[0].getLineNumber(); // something like 33
                                    step.result = Status.ERROR.name();
                                    step.message = String.format("NullPointerException in file `%s`, method `%s`, line `%d` ", fileName, methodName, lineNumber);
                                }

                                // The throwable's own message is used only when nothing more
                                // specific was set above.
                                if (step.message == null || step.message.trim().equals("")) {
                                    step.message = throwable.getMessage();
                                }

                            }
                            // Runs after success and after caught failures alike, because the
                            // catch above absorbs every Throwable from the execution block.
                            HooksController.runAfterWebActionHooks(ctx, step);
                        } else if (step.apiAction != null) {
                            // The before-hooks run before the request, resource and host lookups,
                            // so a failed lookup skips the after-hooks and goes to the outer
                            // catches.
                            HooksController.runBeforeApiCallHooks(ctx, step);
                            // The definitions are resolved as a chain: the request names its
                            // resource, and the resource names its host, all within the caller's
                            // project.
                            Request apiRequest = RequestRoutes.read(projectId, step.apiAction.requestId);
                            Resource apiResource = ResourceRoutes.read(projectId, apiRequest.apiResourceId);
                            Host apiHost = ApiHostController.read(projectId, apiResource.apiHostId);
                            Instant start = Instant.now();
                            try {
                                SendableRequest sendableRequest = SendableRequest.create(apiHost, apiResource, apiRequest, ctx);
                                sendableRequest.reuseAuthentication = step.apiAction.reuseAuthentication;
                                // The override replaces the authorization only when authentication
                                // is not being reused and an override was supplied.
                                if(!sendableRequest.reuseAuthentication &&  step.apiAction.overrideAuth != null) {
                                    sendableRequest.authorization = step.apiAction.overrideAuth;
                                }
                                // The buffer-translated request is kept on the step; this is what
                                // is actually sent and what the caller sees.
                                step.apiAction.sentRequest = ApiModellingRoutes.translateSendableRequestBuffers(apiHost, sendableRequest, ctx);
                                step.executionTimestamp = Instant.now().toString();
                                // Storing the call on the context is what lets later API-type
                                // steps read this response as the previous response.
                                ApiResponse apiResonse = ApiModellingRoutes.sendRequest(step.apiAction.sentRequest, ctx);
                                step.result = Status.INFO.name();
                                step.apiAction.hasBeenSent = true;
                                step.message = apiResonse.statusLine;
                                step.apiAction.response = apiResonse;
                                ctx.addApiResponse(step.apiAction);
                            } catch (SocketTimeoutException | ConnectTimeoutException | NoHttpResponseException e) {
                                // Timeouts and missing responses mean the request did go out, so
                                // hasBeenSent stays true and the HTTP status stays 200.
                                step.result = Status.ERROR.name();
                                step.apiAction.hasBeenSent = true;
                                step.message = e.getMessage();
                                step.apiAction.response = null;
                            } catch (FileNotFoundException attachmentNotFound) {
                                // A missing attachment stops the request before sending, so
                                // hasBeenSent is false.
                                step.result = Status.ERROR.name();
                                step.apiAction.hasBeenSent = false;
                                step.message = attachmentNotFound.getMessage();
                                step.apiAction.response = null;
                            } catch (IllegalArgumentException e) {
                                // Here the step is still returned in the body, but with HTTP 422
                                // (and 500 for any other exception).
                                statusCode.set(422);
                                step.result = Status.ERROR.name();
                                step.message = e.getMessage();
                                step.apiAction.response = null;
                            } catch (Exception e) {
                                statusCode.set(500);
                                step.result = Status.ERROR.name();
                                step.message = e.getMessage();
                                step.apiAction.response = null;
                            }
                            // Measures from request creation to the send or the failure; the
                            // lookups above are not included.
                            step.executionTimeMs = Duration.between(start, Instant.now()).toMillis();
                            HooksController.runAfterApiCallHooks(ctx, step);
                        } else if (step.dataSheetReference != null) {
                            String id = step.dataSheetReference.dataSheetReferenceID;
                            DataDrivenStorage dataDrivenStorage = DataDrivenStorageController.read(projectId, id);
                            // Thrown outside the step-level handling, so the caller gets an error
                            // response with status 500 rather than a step.
                            if (dataDrivenStorage == null) throw new IllegalArgumentException("The data sheet is no longer present");
                            // Only rows marked active take part, whatever the selection type.
                            List<VariableRunData> activeVariableRunDataList = Stream.of(dataDrivenStorage.getVariableRunDataList())
                                    .filter(row -> row.isActive())
                                    .collect(Collectors.toList());
                            VariableRunData variableRunData;
                            StringBuffer stepMessage = new StringBuffer();
                            step.executionTimestamp = Instant.now().toString();
                            switch (step.dataSheetReference.rowSelectionType) {
                                case RANDOM_ROW:
                                    int max = activeVariableRunDataList.size();
                                    if (max == 0) {
                                        throw new IllegalArgumentException("There are no rows in this data sheet");
                                    }
                                    // A uniform index in [0, max); with 3 active rows it is 0, 1
                                    // or 2.
                                    int random = new SecureRandom().nextInt(max);
                                    variableRunData = activeVariableRunDataList.get(random);
                                    break;
                                case ROW_BY_NAME:
                                    // The row name comes from filterOptions.data and must match
                                    // exactly. If several active rows share that name, the first
                                    // one in sheet order wins.
                                    String rowName = step.dataSheetReference.filterOptions.data;
                                    Optional<VariableRunData> optionalVariableRunData = activeVariableRunDataList.stream()
                                            .filter(variables -> variables.getName().equals(rowName))
                                            .findFirst();
                                    if(optionalVariableRunData.isPresent()) {
                                        variableRunData = optionalVariableRunData.get();
                                    } else {
                                        throw new IllegalArgumentException("The data row '" + rowName + "' is not existing or has been deactivated");
                                    }
                                    break;
                                case FILTERED_ROW:
                                    ConditionalComparator condition = step.dataSheetReference.filterOptions.condition;
                                    // The stream is lazy, so the filter runs per row only when
                                    // collect is called below.
                                    Stream<VariableRunData> possibilities = activeVariableRunDataList
                                            .stream()
                                            .filter(dataList -> {
                                                // The row's value under the condition's first key is
                                                // compared with it. A row that lacks that key makes
                                                // get() throw NoSuchElementException, which reaches
                                                // the final catch-all as an unknown error.
                                                String first = (String) Arrays.stream(dataList.getData())
                                                        .filter(kv -> kv.key.equals(step.dataSheetReference.filterOptions.condition.first))
                                                        .map(kv -> kv.value)
                                                        .findFirst()
                                                        .get();
                                                // The second operand may hold buffer references and
                                                // is translated again for every row.
                                                String second = translateBuffers(step.dataSheetReference.filterOptions.condition.second, ctx);
                                                return condition.getComparatorType().compare(first, second);
                                            });
                                    List<VariableRunData> rundatas = possibilities.collect(Collectors.toList());
                                    int maxRandom = rundatas.size();
                                    if (maxRandom == 0) {
                                        throw new IllegalArgumentException("These filters do not result to any row or contain disabled rows");
                                    }
                                    // Picks one matching row at random; with a single match the
                                    // index is 0.
                                    int ceiling = new SecureRandom().nextInt(maxRandom);
                                    variableRunData = rundatas.get(ceiling);
                                    break;
                                default:
                                    // The step is logged in full for diagnosis. A null selection
                                    // type never gets here, because switching on a null enum
                                    // throws NullPointerException first.
                                    LOG.error(new JsonObject(Json.encode(step)));
                                    throw new IllegalArgumentException("That selection type does not existing");
                            }
                            // Each pair from the chosen row is written into the context buffer, so
                            // later steps resolve ${key} to these values. The message then lists
                            // lines such as "${user} set to `x`".
                            KeyValuePair[] variableList = variableRunData.getData();

                            stepMessage.append("Setting variables from row ").append(variableRunData.getName()).append("\n");
                            for (KeyValuePair keyValuePair : variableList) {
                                ctx.addBuffer(keyValuePair.key, keyValuePair.value);
                                stepMessage.append("${").append(keyValuePair.key).append("} set to `").append(keyValuePair.value).append("`\n");
                            }

                            Result stepResult = new Result();
                            stepResult.setMessage(stepMessage.toString());
                            stepResult.setStatus(Status.INFO);
                            step.result = stepResult.getStatus().name();
                            step.message = stepResult.getMessage();
                            // Data-sheet steps report zero execution time.
                            step.executionTimeMs = 0;
                            // Records exactly which values were applied, for the response.
                            step.dataSheetReference.usedVariables = variableList;
                        }
                        else if (step.databaseAction != null){
                            databaseStepFlag = true;
                            String queryId = step.databaseAction.queryId;
                            String dbConfigId = step.databaseAction.databaseId;
                            // Both the configuration and its query list must exist; otherwise an
                            // IllegalArgumentException gives a 500 error response.
                            DatabaseConfiguration dbConfig = DatabaseConfigurationController.read(projectId,dbConfigId);
                            StringBuffer stepMessage = new StringBuffer();
                            Result stepResult = new Result();

                            if(dbConfig == null || dbConfig.getQueries() == null) throw new IllegalArgumentException("Invalid database configuration or queries list.");

                            // The first query whose id equals the requested id is used.
                            Optional<DatabaseQuery> optionalQuery =  dbConfig.getQueries().stream().filter(q -> queryId.equals(q.getQueryId())).findFirst();
                            if(!optionalQuery.isPresent()) throw new IllegalArgumentException("Query not found. Please provide a valid queryId.");

                            step.executionTimestamp = Instant.now().toString();
                            DatabaseQuery query = optionalQuery.get();
                            // Buffers are replaced in the query text before it runs, so the
                            // messages below show the executed text.
                            query.setExecutionString(translateBuffers(query.getExecutionString(),ctx));

                            // The SQL client is obtained through the context controller, using the
                            // configuration and this request's Vert.x instance.
                            SQLClient client = contextController.getSqlClient(routingContext.vertx(), dbConfig);
                            // The handler waits for the query (it runs on a worker), so the step
                            // returned below carries the database result.
                            CompletableFuture<String> futureResult = DatabaseConnectionRoutes.executeQuery(client,query);
                            // Taken after executeQuery has been called, so the measured time
                            // starts from that point.
                            Instant start = Instant.now();
                            // Carries the raw result out of the lambda; it stays null for failures
                            // and empty results.
                            AtomicReference<String> rawQueryResult = new AtomicReference<String>(null);
                            // handle runs for both success and failure, and join blocks this
                            // worker until it has finished. The step fields set inside are what
                            // reach the response.
                            futureResult.handle((result, throwable) -> {
                                JsonObject databaseResponse = null;
                                // On a failure the step goes back as ERROR with the database's
                                // message.
                                if (throwable != null) {
                                    // A QueryExecutionException is reported as a query syntax
                                    // problem; any other failure gets a generic message. In both
                                    // cases the step is marked ERROR and still returned with
                                    // status 200.
                                    if (throwable instanceof QueryExecutionException) {
                                        stepResult.setStatus(Status.ERROR);
                                        int localStatusCode = 400;
                                        String errorMessage = "Please check your query('" + query.getExecutionString() + "') syntax: " + throwable.getMessage();
                                        stepMessage.append(errorMessage);
                                        databaseResponse = (new ErrorResponse("0", errorMessage, request)).getErrorResponse();
                                    } else {
                                        stepResult.setStatus(Status.ERROR);
                                        int localStatusCode = 500;
                                        String errorMessage = "An unknown error has raised during executing query: `" + query.getExecutionString() + "' Errormessage: " + throwable.getMessage();
                                        stepMessage.append(errorMessage);
                                        databaseResponse = (new ErrorResponse("0", errorMessage, request)).getErrorResponse();
                                    }
                                } else {
                                    // A null or empty result is still INFO, with a message saying
                                    // that nothing was returned.
                                    if (result == null || result.isEmpty()) {
                                        stepMessage.append("Query executed succesfully, no result returned. \n Executed query: " + query.getExecutionString());
                                        stepResult.setStatus(Status.INFO);
                                        int localStatusCode = 201;
                                    } else {
                                        stepMessage.append("Query executed succesfully. \n Executed query: " + query.getExecutionString());
                                        stepResult.setStatus(Status.INFO);
                                        int localStatusCode = 200;
                                        rawQueryResult.set(result);
                                    }
                                }

                                Instant end = Instant.now();
                                long difference = Duration.between(start, end).toMillis();
                                stepResult.setMessage(stepMessage.toString());
                                step.result = stepResult.getStatus().name();
                                step.message = stepResult.getMessage();
                                step.executionTimeMs = difference;
                                // A QueryResult is attached to the step in every case. Only
                                // successful ones are added to the context's query responses, so
                                // later steps see successes only.
                                QueryResult queryResult = new QueryResult(rawQueryResult.get(),stepResult,difference);
                                step.databaseAction.queryResult =  queryResult;
                                if (throwable == null) {
                                    JsonObject dbStepResponse = new JsonObject(Json.encode(step));
                                    databaseResponse = dbStepResponse;
                                    ctx.getQueryResponses().add(queryResult);
                                }
                                return databaseResponse.toString();
                            }).join();
                        }

                    }
                    // Whichever branch ran has mutated the step in place; encoding it here
                    // produces the response body.
                    response = new JsonObject(Json.encode(step));
                    response.put("timestamp",dateFormat.format(new Date()));
                } catch (IOException | IllegalArgumentException | WebDriverException | AssertionError | ApplicationUnderTestException error) {
                    // Any of these errors escaping the step branches replaces the step with an
                    // ErrorResponse and status 500.
                    String message = error.getMessage();
                    statusCode.set(500);
                    response = (new ErrorResponse("0", message, request)).getErrorResponse();
                    LOG.error(response);
                } catch (PageObjectNotFoundException notFound) {
                    // A missing page object is the only case answered with 404.
                    statusCode.set(404);
                    response = (new ErrorResponse("0", notFound.getMessage(), request)).getErrorResponse();
                    LOG.error("A page object was not found", notFound);
                } catch (NullPointerException referenceError) {
                    // Covers, among others, a null actionId, a null row selection type and missing
                    // nested step fields.
                    statusCode.set(500);
                    response = (new ErrorResponse("0", "Reference error, step not found: please save all work before executing this step", request)).getErrorResponse();
                    LOG.error("An unknown error has occured", referenceError);
                } catch (Throwable unkownError) {
                    // The throwable itself is passed to the error response.
                    statusCode.set(500);
                    response = (new ErrorResponse("0", "Unknown error during execution", request, unkownError)).getErrorResponse();
                    LOG.error("An unknown error has occured", unkownError);
                }
                // The pretty-printed text becomes the value of the blocking call and is passed on
                // to onSuccess.
                return Json.encodePrettily(response);
            }).onSuccess(result -> {
                // The callable catches every Throwable inside its body, so the response is
                // normally written here with the status chosen above.
                routingContext.response()
                        .putHeader("content-type", "application/json; charset=utf-8")
                        .setStatusCode(statusCode.get())
                        .end(result);

        });
    }

    /**
     * Only web steps are limited: they may retry only when they need a browser. Every other kind
     * of step returns true.
     */
    private static boolean retryStep(TestStep step) {
        if(step.webAction != null) {
            return stepRequiresWebAUT(step.webAction);
        } else {
            return true;
        }
    }

    /**
     * Decides whether a web-family step needs a live browser session; any action the parser does
     * not build as a WebAction returns false. Matching ignores case. For example, web-wait with
     * sub-action web-wait-timed-pause needs no browser, and web-set-variable needs one only with a
     * page-object reference or non-blank locator text.
     */
    public static boolean stepRequiresWebAUT(WebStep webStep) {
        if(isWebAction(webStep.actionId, null))  {
            switch (webStep.actionId.toLowerCase()) {
                case "web-wait":
                    return !"web-wait-timed-pause".equals(webStep.subActionId.toLowerCase());
                case "web-set-variable":
                    return webStep.object.pageObjectReference != null || webStep.object.object.trim().length() > 0;
                case "files-verify-file-exists":
                case "files-wait-for-download-complete":
                case "files-verify-file-size":
                    return false;
                case "web-verify":
                    // An empty sub-action counts as needing a browser. The six comparison
                    // sub-actions only compare values, so they return false.
                    if (!"".equals(webStep.subActionId)) {
                        switch (webStep.subActionId.toLowerCase()) {
                            case "web-verify-is-equal-to":
                            case "web-verify-contains":
                            case "web-verify-is-less-than":
                            case "web-verify-is-greater-than":
                            case "web-verify-is-less-than-or-equal-to":
                            case "web-verify-is-greater-than-or-equal-to":
                                return false;
                            default:
                                return true;
                        }

                    } else {
                        return true;
                    }
                default:
                    return true;
            }
        } else {
            return false;
        }
    }

    /**
     * An empty list is rejected. A single locator returns its own strategy. Several are each
     * parsed to a By and merged, in list order, into one CombinedStrategyLocator; for example
     * "//a" and "//b" give a combined locator of two Bys.
     */
    static WebObjectStrategy combineStrategies(List<TestObject> objectList) {
        WebObjectStrategy webObjectStrategy;

        if(objectList.size() == 0){
            throw new IllegalArgumentException("A page object reference should have at least one locator");
        } else if (objectList.size() == 1) {
            webObjectStrategy = getWebObjectStrategy(objectList.get(0).object);
        } else {
            List<By> bys = new ArrayList<>();

            for(TestObject testObject : objectList){
                bys.add(getWebObjectStrategy(testObject.object).parse());
            }

            webObjectStrategy = new CombinedStrategyLocator(bys);
        }
        return webObjectStrategy;
    }

    /**
     * Differs from the inline resolution in execute: it has no fallback, so parser exceptions
     * propagate.
     */
    private static WebObjectStrategy getWebObjectStrategy(String object) {
        WebObjectStrategy webObjectStrategy;
        ObjectStrategyParser objectStrategyParser = new ObjectStrategyParser();
        if (isXpathOrJsonPath(object)) {
            webObjectStrategy = new XPathLocator();
            // The prefix test ignores case, so "XPATH=//div" becomes "//div".
            if(object.toLowerCase().startsWith("xpath=")) {
                object = object.substring("xpath=".length());
            }
            webObjectStrategy.setStrategyLocation(object);
        } else if (isProtocol(object)) {
            webObjectStrategy = new XPathLocator();
            webObjectStrategy.setStrategyLocation(object);
        } else {
            webObjectStrategy = (WebObjectStrategy) objectStrategyParser.parse(object);
        }
        return webObjectStrategy;
    }

    /**
     * Probe with a throwaway WebObject that has a null browser. parse gets null test data, options
     * and context, and any exception counts as "not a web action".
     */
    private static boolean isWebAction(String actionName,WebObjectStrategy webObjectStrategy) {
        try {
            WebObject tryObject = new WebObject(null, webObjectStrategy,0);
            return actionParser.parse(actionName,"",tryObject, null, null, null) instanceof WebAction;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * The same probe with an ApiObject that has no response.
     */
    private static boolean isApiAction(String actionName,WebObjectStrategy webObjectStrategy) {
        try{
            ApiObject tryObject = new ApiObject(null,webObjectStrategy);
            return actionParser.parse(actionName,"",tryObject, null, null, null) instanceof ApiAction;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Probes with the raw locator text as the object, not with the resolved strategy.
     */
    private static boolean isDatabaseAction(String actionName,String columnName) {
        try {
            DatabaseObject tryObject = new DatabaseObject(columnName);
            return actionParser.parse(actionName, "", tryObject, null, null, null) instanceof DatabaseAction;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Any exception thrown while parsing, including one caused by the null arguments, makes this
     * return false.
     */
    private static boolean isCommonAction(String actionName, String object){
        try{
            CommonObject tryObject = new CommonObject(object);
            return actionParser.parse(actionName, "", tryObject, null, null, null) instanceof CommonAction;
        }
        catch(Exception ignore) {
            return false;
        }
    }

    /**
     * The file probe also uses the raw locator text.
     */
    private static boolean isFileAction(String actionName, String object) {
        try {
            FileObject tryObject = new FileObject(object);
            return actionParser.parse(actionName, "", tryObject, null, null, null) instanceof FileAction;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Text counts as a path by its prefix: xpath= in any case, a slash or dot-slash form
     * (optionally after an opening parenthesis), or JSON-path style $ or @. For example
     * "(//li)[2]" matches through "(//".
     */
    private static boolean isXpathOrJsonPath(String object) {
        return object.toLowerCase().startsWith("xpath=")
                || object.startsWith("//")
                || object.startsWith("./")
                || object.startsWith("/")
                || object.startsWith("(//")
                || object.startsWith("(./")
                || object.startsWith("(/")
                || object.startsWith("$")
                || object.startsWith("@");
    }

    /**
     * The test is case-sensitive and also matches https and sftp-free forms such as "https:…",
     * since those begin with "http"; the non-short-circuit | evaluates both tests.
     */
    private static boolean isProtocol(String object) {
        return object.startsWith("http") | object.startsWith("ftp");
    }

    /**
     * Default retry settings for a step: any Throwable is listed as expected, within the window
     * set below.
     */
    private static TimedExecution initRetry() {
        TimedExecution timedExecution = new TimedExecution();
        timedExecution.expectedExceptions.add(Throwable.class);
        // The window is showObjectTimeout seconds from the config, 15 when the key is absent.
        timedExecution.duration = Duration.ofSeconds(Starter.config.getInteger("showObjectTimeout", 15));
        return timedExecution;
    }

    /**
     * Null input yields "" through this overload.
     */
    public static String translateBuffers(String flatRequest, TestContext ctx) {
        return translateBuffers(flatRequest,ctx,true);
    }

    /**
     * Functions are resolved last, after table and buffer references in their text have been
     * replaced. When the input is null, the result is "" if emptyReplacement is true and null
     * otherwise.
     */
    public static String translateBuffers(String flatRequest, TestContext ctx, boolean emptyReplacement) {
        if (flatRequest != null) {
            DataTransformation dataTransformation = new DataTransformation(ctx);
            flatRequest = dataTransformation.translateTable(flatRequest); //global datatable first, as the data might also contain references to variables.
            flatRequest = dataTransformation.translateBuffer(flatRequest, emptyReplacement);

            // Function expressions therefore see arguments whose table and buffer references are
            // already substituted.
            flatRequest = dataTransformation.translateFunction(flatRequest);
        } else {
            // With emptyReplacement false, a null input is passed through unchanged.
            if (emptyReplacement) {
                flatRequest = "";
            }
        }
        return flatRequest;
    }
}
