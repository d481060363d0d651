package josf.ai.FormFiller;

import java.util.List;

import josf.model.testStep.TestStep;

import lombok.Data;

/**
 * The steps a form filler built, with the title of the page they were built from.
 */
@Data
public class FormFillerResult {
    List<TestStep> steps;
    String title;
}
