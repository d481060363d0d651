/*
 * Runs a series of installation checks against the JOSF API for --verify or -v: that the API
 * answers, that its version meets the configured minimum, that a valid licence is reported, and
 * that a headless Chrome browser can be started and closed through it. Each check catches its own
 * failures, adds them to the inherited actionResult as ActionException entries and returns false,
 * so a failing check does not stop the ones after it. The booleans are only logged at debug level;
 * getResult hands the collected exceptions back to the caller.
 */
package action.type;

import action.ActionException;
import action.ActionResult;
import action.ArgumentNames;
import action.CLIAction;
import action.HTTPAction;

import config.ConfigurationItem;
import config.StaticConfiguration;

import io.restassured.RestAssured;
import io.restassured.response.Response;

import josf.test.TestCaseSettings;
import josf.test.TestPreferences;
import josf.util.ObjectMapper;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ArgumentNames({"--verify","-v"})
public class Verify extends HTTPAction implements CLIAction {

    // Jackson mapper used here only to serialise the test preferences posted when starting the
    // headless browser.
    private com.fasterxml.jackson.databind.ObjectMapper mapper = ObjectMapper.getMapper();

    @Override
    public void execute() {
        // The checks run in a fixed order with the connection first, but none is skipped after an
        // earlier failure, so with the API down each of the four checks can record its own
        // exception.
        log.info("Checking connection with JOSF");
        boolean connected = hasConnection();
        log.debug(String.format("Connection is %s",translateBool(connected)));

        log.info("Checking compatibility");
        boolean compatible = hasCompatibleVersion();
        log.debug(String.format("Compatibility is %s",translateBool(compatible)));

        log.info("Checking license");
        boolean licensed = isLicenced();
        log.debug(String.format("Licensed is %s",translateBool(licensed)));

        log.info("Checking headless Chrome instance");
        boolean seleniumConfig = hasHeadlessChrome();
        log.debug(String.format("Headless Chrome is %s",translateBool(seleniumConfig)));


    }

    @Override
    public ActionResult getResult() {
        return actionResult;
    }

    // The major and minor parts of the version are compared as numbers, so "10.0" passes against
    // "2.13" while "2.9" fails.
    private boolean hasCompatibleVersion(){
        String failReason = "No compatible version\n";

        try {
            // A transport failure surfaces as an Exception and is reported with the connection
            // message below, not with failReason.
            Response r = get("/api/version");
            // A version below the minimal version throws an AssertionError, which the Error branch
            // reports as an incompatible version.
            Object version = r.path("version");
            // A missing version field, or one that does not start with a number, also counts as
            // incompatible, because isAtLeast returns false when majorMinor yields null.
            if (version == null || !isAtLeast(version.toString(), StaticConfiguration.JOSF_MINIMAL_VERSION)) {
                throw new AssertionError("Version " + version + " is lower than " + StaticConfiguration.JOSF_MINIMAL_VERSION);
            }
            return true;
        } catch (Error error){

            actionResult.addException(new ActionException(failReason, error));
            return false;

        } catch (Exception noConnection){

            actionResult.addException(new ActionException("No connection with JOSF available\n", noConnection));
            return false;

        }


    }

    private boolean hasConnection(){
        String failReason = "No connection with JOSF available\n";

        try {

            Response r = get("/api/version");
            // Any Throwable, including RestAssured's AssertionError for a non-200 status, is
            // recorded as the same connection failure.
            r.then().statusCode(200);
            return true;

        } catch (Throwable error){

            actionResult.addException(new ActionException(failReason, error));
            return false;

        }
    }

    // Starts a temporary test context with the "Headless Chrome" browser and a blank page,
    // requests its webdriver, then deletes the context. failReason is rebuilt before each stage,
    // so an AssertionError from a status check carries the message for the stage in progress:
    // reading settings, the driver-list snippet, or closing the instance.
    private boolean hasHeadlessChrome(){
        StringBuilder failReason = new StringBuilder();
        failReason.append("Error retrieving settings from /api/settings");

        try {
            Response settingsRequest = get("/api/settings");
            // The raw settings body is appended so that a non-200 reply shows what the API sent
            // back.
            failReason.append(settingsRequest.asString());

            settingsRequest.then().statusCode(200);
            TestPreferences projectPreferences = settingsRequest.getBody().as(TestPreferences.class);

            // From here on, a failure points at the Selenium driver list, so the message becomes a
            // pasteable JSON snippet with the configured Selenium server as its hub.
            failReason = new StringBuilder();
            String seleniumServer = config.Configuration.get(ConfigurationItem.SELENIUM_SERVER);

            failReason.append("Your selenium server configuration is missing a headless chrome variant.\n");
            failReason.append("Add this json snippet to your driver-list.json file.\n");
            failReason.append("{\n");
            failReason.append("  \"displayName\": \"Headless Chrome\",\n");
            failReason.append(String.format("  \"hubUri\": \"%s/wd/hub\",\n", seleniumServer));
            failReason.append("  \"browserName\": \"chrome\",\n");
            failReason.append("  \"arguments\" : [\"--headless\", \"--remote-allow-origins=*\"]\n");
            failReason.append("}\n");

            TestPreferences preferences = new TestPreferences();
            TestCaseSettings testCaseSettings = new TestCaseSettings();
            testCaseSettings.browser = "Headless Chrome";
            // Only downloadDrivers comes from the project's own settings; the browser and the base
            // URL are fixed for this check.
            testCaseSettings.downloadDrivers = projectPreferences.webAUTPreferences.downloadDrivers;
            preferences.webAUTPreferences = testCaseSettings;
            preferences.baseUrl = "about:blank";

            // Creating the context must answer 201, and its id addresses both the webdriver
            // request and the delete below.
            Response getContext = post("/api/test", mapper.writeValueAsString(preferences));
            getContext.then().statusCode(201);
            String contextId = getContext.getBody().jsonPath().get("id").toString();


            Response getBrowser = get("/api/webdriver/" + contextId);
            getBrowser.then().statusCode(201);

            // Closing has its own try so that its failure gets the closing message, and true is
            // returned only after the delete has answered 200.
            try {

                failReason = new StringBuilder();
                failReason.append(String.format("Error closing the Headless Chrome instance. Check Selenium Server Console at `%s/grid/console` for more information.",seleniumServer));

                getBrowser = RestAssured.delete("/api/test/" + contextId);
                getBrowser.then().statusCode(200);
                return true;

            } catch (Error error){

                actionResult.addException(new ActionException(failReason.toString(), error));
                return false;

            } catch (Exception noConnection){

                actionResult.addException(new ActionException("No connection with the Selenium Server available\n", noConnection));
                return false;

            }

        } catch (Error error){

            actionResult.addException(new ActionException(failReason.toString(), error));
            return false;

        } catch (Exception noConnection){

            actionResult.addException(new ActionException("No connection with the Selenium Server available\n", noConnection));
            return false;

        }


    }

    // An invalid licence is raised as IllegalAccessError so that it lands in the Error branch,
    // which records only the error's message and not the cause.
    boolean isLicenced(){

        try {

            Response r = get("api/licence");
            boolean isValid = r.getBody().path("valid");

            if(!isValid){
                throw new IllegalAccessError("You are not licensed, or your license has expired");
            }

            return true;

        } catch (Error error){

            actionResult.addException(new ActionException("An error occured: " +  error.getMessage()));
            return false;

        } catch (Exception noConnection){

            actionResult.addException(new ActionException("No connection with JOSF available\n", noConnection));
            return false;

        }

    }


    // Arrays.compare orders the two-element arrays lexicographically. With minimum "2.13", a found
    // "2.13.4" gives {2,13}, which compares equal and passes, because anything after the minor
    // number is ignored.
    private static boolean isAtLeast(String version, String minimum){
        int[] found = majorMinor(version);
        return found != null && Arrays.compare(found, majorMinor(minimum)) >= 0;
    }

    // The leading major and minor numbers, a missing minor as 0; null when the text starts with no
    // number.
    private static int[] majorMinor(String version){
        // Anchored at the start after optional whitespace, so "v2.1" yields null while
        // "2.13.4-SNAPSHOT" yields {2,13}.
        Matcher m = Pattern.compile("^\\s*(\\d+)(?:\\.(\\d+))?").matcher(version);
        return m.find() ? new int[] { Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)) } : null;
    }

    private String translateBool(boolean b){
        return b ? "good" : "bad";

    }


    @Override
    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("Usage: josf --verify, -v\n");
        help.append("\n");
        help.append("Verifies the current installation of this JOSF CLI\n");
        help.append("When this fails, try to rerun it with the log-level set to `debug`\n");
        help.append("josf --config log-level debug\n");
        return help.toString();
    }
}
