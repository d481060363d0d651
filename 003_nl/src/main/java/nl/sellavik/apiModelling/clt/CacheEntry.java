/*
 * Wraps a value with an expiry fixed at construction, five minutes later; isValid reports whether
 * that moment is still ahead.
 */
package nl.sellavik.apiModelling.clt;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import lombok.Getter;

class CacheEntry<T> {
    private final Instant validUntil = Instant.now().plus(5, ChronoUnit.MINUTES);
    @Getter
    private T value;

    public CacheEntry(T value) {
        this.value = value;
    }

    public boolean isValid() {
        return Instant.now().isBefore(validUntil);
    }

}
