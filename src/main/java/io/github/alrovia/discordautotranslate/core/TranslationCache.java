/*
 * Maps string keys to translated text in an access-ordered LinkedHashMap that evicts the least
 * recently used entry once size exceeds capacity. Every instance method synchronizes on the cache.
 * The shared instance is created lazily with double-checked locking, and reset drops it so the
 * next get builds a new one.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory LRU of content-hash -> translated text. Thread-safe; a single shared instance is available via
 * {@link #get()}.
 *
 * @noinspection checkstyle:LineLength, checkstyle:JavadocParagraph
 */
public final class TranslationCache {

    /** Capacity of the shared instance. */
    private static final int MAX_ENTRIES = 512;

    private static volatile TranslationCache sInstance;

    /**
     * Access order is true, so both get and put move a key to the most-recent end. Eviction
     * therefore removes the least recently read or written key.
     */
    private final LinkedHashMap<String, String> lru;

    private final int maxEntries;

    TranslationCache(final int capacity) {
        // The capacity is at least 1, so zero or a negative value becomes 1.
        this.maxEntries = Math.max(1, capacity);
        this.lru =
                new LinkedHashMap<>(16, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(final Map.Entry<String, String> eldest) {
                        // This runs after each insertion. With a limit of 512, the 513th distinct
                        // key evicts exactly one eldest entry.
                        return size() > TranslationCache.this.maxEntries;
                    }
                };
    }

    public static void reset() {
        synchronized (TranslationCache.class) {
            // Holders of the old instance keep using it; reset does not clear its contents.
            sInstance = null;
        }
    }

    public static TranslationCache get() {
        // The volatile read outside the lock is a fast path. The second check under the lock stops
        // two threads from each creating an instance.
        TranslationCache existing = sInstance;
        if (existing != null) {
            return existing;
        }
        synchronized (TranslationCache.class) {
            if (sInstance == null) {
                sInstance = new TranslationCache(MAX_ENTRIES);
            }
            return sInstance;
        }
    }

    /**
     * @return cached translation for {@code key}, or {@code null} if absent.
     */
    public synchronized String get(final String key) {
        // A hit also reorders the map, which affects which key is evicted next.
        return lru.get(key);
    }

    public synchronized void put(final String key, final String value) {
        // A null key, a null value or an empty value is ignored, so an empty translation is never
        // cached.
        if (key == null || value == null || value.isEmpty()) {
            return;
        }
        lru.put(key, value);
    }

    public synchronized void remove(final String key) {
        if (key == null) {
            return;
        }
        lru.remove(key);
    }

    public synchronized void clear() {
        lru.clear();
    }
}
