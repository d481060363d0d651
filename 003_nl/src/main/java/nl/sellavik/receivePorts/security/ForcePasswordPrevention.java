package nl.sellavik.receivePorts.security;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of failed attempts and lock times per identifier, to limit password guessing.
 */
class ForcePasswordPrevention {
    /**
     * After this many failed tries an identifier cannot retry until its lock has expired.
     */
    private final static int MAX_RETRIES = 5;

    /**
     * Plain HashMaps, so callers sharing one instance across threads must synchronize.
     */
    private final Map<String, Integer> retryCount = new HashMap<>();
    private final Map<String, LocalDateTime> lockedIdentifiers = new HashMap<>();

    private final Duration lockTimeout = Duration.ofSeconds(30);

    /**
     * Increments the count for this identifier
     */
    public void addTryCount(String identifier) {
        Integer count = getRetryCount(identifier);
        // A missing entry counts as 0, so the first call stores 1.
        retryCount.put(identifier, ++count);
    }

    public int getMaxRetries() { return MAX_RETRIES; }

    /**
     * Reset the retry count
     */
    public void resetRetryCount(String identifier) {
        retryCount.put(identifier, 0);
    }

    /**
     * Update the lock time for the given identifier
     */
    public void updateLockTime(String identifier) {
        // The lock starts now and ends after lockTimeout; calling again restarts the 30 seconds.
        lockedIdentifiers.put(identifier, LocalDateTime.now());
    }

    /**
     * Check if the lock has expired for the given identifier
     */
    public boolean hasLockExpired(String identifier) {
        LocalDateTime lastLockTime = lockedIdentifiers.get(identifier);
        // A missing lock counts as not expired, so with no lock this returns false.
        return lastLockTime != null && LocalDateTime.now().isAfter(lastLockTime.plus(lockTimeout));
    }

    /**
     * Clear lock for the given identifier
     */
    public void clearLock(String identifier) {
        lockedIdentifiers.remove(identifier);
    }

    /**
     * Get the retry of this identifier. If nothing is found, 0 is returned
     */
    public Integer getRetryCount(String identifier) {
        Integer count = 0;
        if (retryCount.containsKey(identifier)) {
            count = retryCount.get(identifier);
        }
        return count;
    }

    /**
     * Check if the identifier can retry again after a failed attempt
     */
    public boolean canRetry(String identifier) {
        LocalDateTime lastLockTime = lockedIdentifiers.get(identifier);
        int currentRetryCount = getRetryCount(identifier);
        // Both conditions must hold: an expired lock alone does not reset the count, which the
        // caller must do with resetRetryCount.
        return (lastLockTime == null || hasLockExpired(identifier))
                && currentRetryCount < MAX_RETRIES;
    }
}
