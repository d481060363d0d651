/*
 * Logs, for --version, one info block with the CLI version and build date, read from the bundled
 * project.properties resource, and the version the JOSF API reports at /api/version. Each lookup
 * catches every Throwable, records it in actionResult and falls back to an empty string, so the
 * block is always logged even when some values are missing.
 */
package action.type;

import action.ActionException;
import action.ActionResult;
import action.ArgumentNames;
import action.CLIAction;
import action.HTTPAction;

import io.restassured.response.Response;

import java.util.Properties;

@ArgumentNames("--version")
public class Version extends HTTPAction implements CLIAction {

    @Override
    public void execute() {
        String cliVersion = getCLIVersion();
        String josfVersion = getJOSFVersion();
        String buildDate = getCLIBuildDate();

        String versions = String.format("Retrieving the JOSF versions") +
                String.format("\n  Build date: %s", buildDate) +
                String.format("\n  JOSF CLI: %s", cliVersion) +
                String.format("\n  JOSF API: %s", josfVersion);

        log.info(versions);
    }

    @Override
    public ActionResult getResult() {
        return actionResult;
    }

    private String getCLIVersion(){

        String failReason = "Unable to retrieve this CLI version";
        Properties properties = new Properties();

        try {
            // If the resource is absent, getResourceAsStream returns null and load throws, which
            // lands in the catch. A file without the key instead returns null, which the format
            // prints as "null".
            properties.load(Version.class.getClassLoader().getResourceAsStream("project.properties"));

            return properties.getProperty("version");

        } catch (Throwable error){

            actionResult.addException(new ActionException(failReason, error));
            return "";
        }
    }

    private String getJOSFVersion(){
        String failReason = "Unable to retrieve JOSF version. Run --verify to debug";

        try {
            Response r = get("/api/version");

            // A reply with no version field makes toString throw on null, and that is caught below
            // like a connection failure.
            return r.then().extract().path("version").toString();
        } catch (Throwable error){
            actionResult.addException(new ActionException(failReason, error));
            return "";
        }
    }

    private String getCLIBuildDate(){
        String failReason = "Unable to retrieve this CLI build date";
        Properties properties = new Properties();

        try {
            properties.load(Version.class.getClassLoader().getResourceAsStream("project.properties"));

            return properties.getProperty("build.date");

        } catch (Throwable error){

            actionResult.addException(new ActionException(failReason, error));
            return "";
        }
    }


    @Override
    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("Usage  : josf --version\n");
        help.append("Returns: The current JOSF CLI and API versions and this CLI's build timestamp\n");

        return help.toString();
    }
}
