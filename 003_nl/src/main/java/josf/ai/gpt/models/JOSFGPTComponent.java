package josf.ai.gpt.models;

import java.util.List;

import lombok.Data;

/**
 * A project item (test case, page action or API request) described to the model, with the input
 * parameters it takes.
 */
@Data
public class JOSFGPTComponent {
    String id;
    /**
     * Names the kind of item: test case, page action or API request.
     */
    String type;
    String description;
    List<InputParameter> inputParameters;
}
