package josf.ai.gpt.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A variable a component accepts, by name and id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InputParameter {
    /**
     * The constructor takes name first, then id.
     */
    String name;
    String id;
}
