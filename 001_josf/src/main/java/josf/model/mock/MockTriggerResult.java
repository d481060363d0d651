/*
 * Records the outcome of comparing an actual request against a mocked one, keeping both requests
 * plus one TriggerReason per checked aspect. Callers add reasons one by one, and isMatch then
 * combines them, so the result is only meaningful after every check has been added.
 */
package josf.model.mock;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import josf.model.apiModelling.SendableRequest;

import lombok.Getter;
import lombok.Setter;

public class MockTriggerResult {

    /**
     * Captured once in the constructor and never changed, so it marks when the comparison object
     * was created.
     */
    private final LocalDateTime timestamp;

    @Getter
    @Setter
    private SendableRequest mockedRequest;
    @Getter
    @Setter
    private SendableRequest actualRequest;
    
    private List<TriggerReason> triggerReasons = new ArrayList<>();

    public MockTriggerResult() {
        timestamp = LocalDateTime.now();
    }

    /**
     * Returns a read-only view, so reasons can only be added through addTriggerReason.
     */
    public List<TriggerReason> getTriggerReasons() {
        return Collections.unmodifiableList(triggerReasons);
    }

    public String getTimestamp() {
        return timestamp.toString();
    }

    public void addTriggerReason(TRIGGER type, boolean matches, String subject, String reason,
            String actual, String expectation) {
        this.triggerReasons.add(new TriggerReason(type, matches, subject, reason, actual, expectation));
    }

    public void addTriggerReason(TriggerReason reason) {
        this.triggerReasons.add(reason);
    }

    /**
     * True only when every stored reason matches; with no reasons added, allMatch on the empty
     * stream yields true.
     */
    public boolean isMatch() {
        Predicate<? super TriggerReason> allMatches = r -> r.matches;
        return this.triggerReasons.stream().allMatch(allMatches);
    }
}
