package josf.model.base;

import lombok.Data;

/**
 * Timeout and number of retries for repeating a step execution.
 */
@Data
public class RetryConditions {
    /**
     * Timeout is in milliseconds; retryCount sets how many repeats are attempted.
     */
    int timeoutMs;
    int retryCount;
}
