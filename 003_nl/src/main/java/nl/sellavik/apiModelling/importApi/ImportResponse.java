/*
 * Holds an imported API's host and its resources, each paired with example requests.
 */
package nl.sellavik.apiModelling.importApi;

import java.util.ArrayList;
import java.util.List;

import josf.model.apiModelling.Host;

public class ImportResponse {

  public Host host;
  public List<ResourceExamples> resources;

  public ImportResponse() {
    this.resources = new ArrayList<>();
  }


}
