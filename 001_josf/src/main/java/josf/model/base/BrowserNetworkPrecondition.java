package josf.model.base;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BrowserNetworkPrecondition {
    /**
     * Id of the browser network mock to apply.
     */
    String browserNetworkMockId;
    /**
     * When true, the test fails if the mock was never triggered.
     */
    boolean failTestWhenNotTriggert;
}
