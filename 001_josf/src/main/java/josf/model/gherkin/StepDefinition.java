/*
 * One Gherkin step: keyword, text, id, gluecode and a table argument; objectType alone is private,
 * with Lombok accessors.
 */
package josf.model.gherkin;

import josf.model.gherkin.stepArgument.StepArgument;

import lombok.Getter;
import lombok.Setter;

public class StepDefinition {
  public String keyword;
  public String text;
  public Gluecode gluecode;
  public String id;
  public StepArgument stepArgument;
  @Getter
  @Setter
  private String objectType;
}
