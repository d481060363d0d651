/*
 * Base for actions that call the JOSF HTTP service through RestAssured. Each request sends the
 * configured project id in a project-id header, and post and put send their payload as JSON.
 */
package action;

import config.Configuration;
import config.ConfigurationItem;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.response.Response;

public abstract class HTTPAction extends BaseAction {

    /**
     * RestAssured.baseURI is static, so building any HTTPAction resets the base URI for every
     * RestAssured call in the process.
     */
    public HTTPAction() {
        RestAssured.baseURI = Configuration.get(ConfigurationItem.JOSF_BASE_URI);
    }

    protected Response get(String uri) {
        return RestAssured.given().header("project-id", Configuration.getProjectId()).get(uri);
    }

    protected Response post(String uri, String payload) {
        return RestAssured.given().header("project-id", Configuration.getProjectId()).contentType(ContentType.JSON).body(payload).post(uri);
    }

    protected Response put(String uri, String payload) {
        return RestAssured.given().header("project-id", Configuration.getProjectId()).contentType(ContentType.JSON).body(payload).put(uri);
    }

    @Override
    public abstract String getHelp();
}
