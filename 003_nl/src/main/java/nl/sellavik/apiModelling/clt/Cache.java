package nl.sellavik.apiModelling.clt;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe key-value store whose entries expire five minutes after they were put (see
 * CacheEntry); an expired entry is removed when it is next read.
 */
class Cache<K, V> {
    private final Map<K, CacheEntry<V>> entries = new ConcurrentHashMap<>();

    public Optional<V> get(K key) {
        CacheEntry<V> entry = entries.get(key);
        if (entry == null) {
            return Optional.empty();
        }
        if (!entry.isValid()) {
            // Removes the entry only if it is still this expired one, so a fresh put made by
            // another thread in between is kept.
            entries.remove(key, entry);
            return Optional.empty();
        }
        // A stored null value reads as empty, the same as a missing key.
        return Optional.ofNullable(entry.getValue());
    }

    /**
     * Replaces any entry for the key, which restarts its five minutes.
     */
    public void put(K key, V value) {
        entries.put(key, new CacheEntry<>(value));
    }

    /**
     * Counts the entries held, including expired ones not yet read again.
     */
    public int size() {
        return entries.size();
    }
}
