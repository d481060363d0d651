/*
 * Lombok data holder describing one checked aspect of a mock comparison and whether it matched.
 */
package josf.model.mock;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TriggerReason {
    TRIGGER type;
    boolean matches;
    String subject;
    String reason;
    String actual;
    String expectation;

    /**
     * Leaves matches false and the text fields null until they are set.
     */
    public TriggerReason(TRIGGER type) {
        this.type = type;
    }

}
