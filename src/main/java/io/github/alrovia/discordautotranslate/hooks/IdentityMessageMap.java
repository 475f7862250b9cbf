/*
 * Maps message objects to ids by object identity without keeping the messages reachable. Keys are
 * weak references that carry the referent's identity hash; once a referent is collected its key is
 * enqueued and dropped on the next put or get. The put, get and clear methods are synchronized on
 * the map, and size is capped at MAX_ENTRIES.
 */
package io.github.alrovia.discordautotranslate.hooks;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class IdentityMessageMap {
    private static final int MAX_ENTRIES = 8192;
    private final ReferenceQueue<Object> collected = new ReferenceQueue<>();
    private final Map<IdentityKey, String> values = new HashMap<>();

    synchronized void put(Object message, String messageId) {
        if (message == null || messageId == null) {
            return;
        }
        expungeCollected();
        values.put(new IdentityKey(message, collected), messageId);
        // Over the cap, the entry removed is whichever the HashMap iterator yields first, not
        // necessarily the oldest.
        while (values.size() > MAX_ENTRIES) {
            Iterator<IdentityKey> iterator = values.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    synchronized String get(Object message) {
        if (message == null) {
            return null;
        }
        expungeCollected();
        // The probe key has no queue, so it is never enqueued, and it matches stored keys by
        // referent identity.
        return values.get(new IdentityKey(message, null));
    }

    synchronized void clear() {
        values.clear();
        while (collected.poll() != null) {
            // Drain stale references.
        }
    }

    private void expungeCollected() {
        IdentityKey key;
        // A cleared key still equals itself through this == other and keeps its stored hash, so
        // remove finds it although its referent is gone.
        while ((key = (IdentityKey) collected.poll()) != null) {
            values.remove(key);
        }
    }

    private static final class IdentityKey extends WeakReference<Object> {
        /**
         * Captured at construction so the hash stays stable after the referent is collected.
         */
        private final int hash;

        IdentityKey(Object value, ReferenceQueue<Object> queue) {
            super(value, queue);
            hash = System.identityHashCode(value);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IdentityKey)) {
                return false;
            }
            Object current = get();
            Object otherCurrent = ((IdentityKey) other).get();
            // Two distinct keys with cleared referents are unequal, so stale entries never match a
            // lookup.
            return current != null && current == otherCurrent;
        }
    }
}
