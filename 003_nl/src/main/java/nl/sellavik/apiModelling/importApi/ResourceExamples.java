/*
 * Pairs one resource with its example requests; the request list starts empty, so callers can
 * append right away.
 */
package nl.sellavik.apiModelling.importApi;

import java.util.ArrayList;
import java.util.List;

import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;

public class ResourceExamples {

  public Resource resource;
  public List<Request> requests;

  public ResourceExamples() {
    this.requests = new ArrayList<>();
  }

}
