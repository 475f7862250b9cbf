/*
 * Tracks one Entry per message id in a LinkedHashMap capped at 512 entries. Entries move through
 * IDLE, TRANSLATING, TRANSLATED and FAILED, with every transition made under the store's lock.
 * begin issues a TranslationTaskId tied to the message id, content hash and current generation.
 * complete applies a result only while owns still holds, so results for changed content, evicted
 * entries or an earlier generation are dropped. When the content hash changes, obtain replaces the
 * Entry object instead of editing it. That is why several methods check that the map still holds
 * the very same Entry.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-message translation state with generation versioning and content hashing. A {@link TranslationTaskId} is only
 * valid for the exact message content and generation it was created for; a completion bearing a stale identity is
 * ignored. One in-flight translation per message is enforced.
 *
 * @noinspection checkstyle:LineLength, checkstyle:JavadocParagraph
 */
public final class StateStore {
    public enum Status {
        IDLE,
        TRANSLATING,
        TRANSLATED,
        FAILED
    }

    public static final class Entry {
        public final String messageId;

        /**
         * The public fields are volatile so callers can read them without the lock. This class
         * writes them only inside synchronized code.
         */
        public volatile String contentHash;

        public volatile Status status = Status.IDLE;

        public volatile String translatedText;

        public volatile String lastError;

        public volatile boolean showingOriginal;

        /**
         * source and task are read and written only inside the store's synchronized methods.
         */
        private Source source;

        private TranslationTaskId task;

        Entry(final String messageId, final String contentHash) {
            this.messageId = messageId;
            this.contentHash = contentHash;
        }
    }

    public static final class Source {
        public final Object content;

        public final boolean revisionKnown;

        public final String editedTimestamp;

        public Source(final Object content, final boolean revisionKnown, final String editedTimestamp) {
            this.content = content;
            this.revisionKnown = revisionKnown;
            this.editedTimestamp = editedTimestamp;
        }
    }

    private static final StateStore INSTANCE = new StateStore();

    /**
     * Once the map exceeds this cap, the entry touched least recently by obtain or peek is
     * evicted.
     */
    private static final int MAX_ENTRIES = 512;

    /**
     * The map keeps insertion order. obtain and peek remove and re-insert a key to move it to the
     * end, so the first key is always the least recently touched.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private int generation = 1;

    private StateStore() {}

    public static StateStore get() {
        return INSTANCE;
    }

    public synchronized int generation() {
        return generation;
    }

    /** Starts a new generation and drops all entries. */
    public synchronized void onNewGeneration() {
        // Bumping the generation makes every outstanding task id fail owns, even if a message with
        // the same hash is obtained again later.
        generation++;
        entries.clear();
    }

    /** Returns the current entry, replacing it when the content hash changed. */
    public synchronized Entry obtain(final String messageId, final String contentHash) {
        Entry existing = entries.get(messageId);
        // contentHash must be non-null. With a matching hash, the existing entry keeps its status
        // and translation and moves to the most-recent end.
        if (existing != null && contentHash.equals(existing.contentHash)) {
            entries.remove(messageId);
            entries.put(messageId, existing);
            return existing;
        }
        Entry fresh = new Entry(messageId, contentHash);
        // The old key is removed first, because put on an existing key would keep its old
        // position. A changed hash yields a fresh IDLE entry with no task, so a late completion
        // for the old task fails owns.
        entries.remove(messageId);
        entries.put(messageId, fresh);
        // Each call adds at most one key, so one eviction is enough. Example: a new id arriving
        // with 512 entries makes 513, and the oldest key is removed.
        if (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.keySet().iterator().next());
        }
        return fresh;
    }

    /**
     * Refreshes recency like obtain, but never creates an entry.
     */
    public synchronized Entry peek(final String messageId) {
        Entry entry = entries.remove(messageId);
        if (entry != null) {
            entries.put(messageId, entry);
        }
        return entry;
    }

    /**
     * Ignored when the entry was evicted or never created.
     */
    public synchronized void rememberSource(final String messageId, final Source source) {
        Entry entry = entries.get(messageId);
        if (entry != null) {
            entry.source = source;
        }
    }

    public synchronized Source source(final String messageId) {
        Entry entry = entries.get(messageId);
        return entry == null ? null : entry.source;
    }

    /**
     * Atomically transition {@code IDLE -> TRANSLATING} and return the issued task identity. Returns {@code null} when the
     * message is already translating or the entry has since been replaced.
     */
    public synchronized TranslationTaskId begin(final Entry entry) {
        // The identity check rejects an Entry reference that was replaced or evicted after obtain
        // returned it.
        if (entries.get(entry.messageId) != entry || entry.status != Status.IDLE) {
            return null;
        }
        entry.task = TranslationTaskId.create(entry.messageId, entry.contentHash, generation);
        entry.lastError = null;
        entry.status = Status.TRANSLATING;
        return entry.task;
    }

    /** An identity still owns its message only while entry, hash and generation are all current. */
    public synchronized boolean owns(final TranslationTaskId id) {
        Entry entry = entries.get(id.messageId);
        // The id must also equal the entry's current task. complete and a successful begin reset
        // or replace that task, so an id owns its message for one completion at most.
        return id.generation == generation && entry != null && id.contentHash.equals(entry.contentHash)
                && id.equals(entry.task);
    }

    /** Applies a completion only when the identity is still current. */
    public boolean complete(final TranslationTaskId id, final boolean success, final String translatedText, final String error) {
        synchronized (this) {
            if (!owns(id)) {
                return false;
            }
            Entry entry = entries.get(id.messageId);
            entry.task = null;
            // A result with success false records no error. It restores TRANSLATED when an earlier
            // translation is still held, and otherwise restores IDLE.
            if (!success) {
                entry.status = entry.translatedText != null ? Status.TRANSLATED : Status.IDLE;
            } else if (error != null || translatedText == null || translatedText.isEmpty()) {
                entry.status = Status.FAILED;
                entry.lastError = error != null ? error : "未知错误";
            } else {
                entry.translatedText = translatedText;
                entry.lastError = null;
                entry.status = Status.TRANSLATED;
                // A new translation is always shown at first, even if the original was being shown
                // before.
                entry.showingOriginal = false;
            }
            return true;
        }
    }

    /** Applies a local cache hit only when the message is still idle. */
    public boolean useCached(final Entry entry, final String translatedText) {
        synchronized (this) {
            // A cache hit only applies to an idle entry still in the map; a TRANSLATING entry is
            // left to its running task.
            if (entries.get(entry.messageId) != entry || entry.status != Status.IDLE) {
                return false;
            }
            entry.translatedText = translatedText;
            entry.status = Status.TRANSLATED;
            entry.showingOriginal = false;
            return true;
        }
    }

    /** Rejects the exact translation that failed final-view validation. */
    public boolean rejectRender(final String messageId, final String renderedText) {
        synchronized (this) {
            Entry entry = entries.get(messageId);
            // The exact text must match, so a newer translation that replaced the rendered one is
            // not rejected.
            if (entry == null || entry.status != Status.TRANSLATED || !renderedText.equals(entry.translatedText)) {
                return false;
            }
            // The translation is discarded and the original is shown. FAILED status lets
            // prepareRetry reset the entry later.
            entry.translatedText = null;
            entry.showingOriginal = true;
            entry.status = Status.FAILED;
            entry.lastError = "译文结构与原消息不匹配，已保留原文。";
            return true;
        }
    }

    public boolean toggle(final String messageId) {
        synchronized (this) {
            Entry entry = entries.get(messageId);
            // Toggling is only possible while a translation is held.
            if (entry == null || entry.status != Status.TRANSLATED || entry.translatedText == null) {
                return false;
            }
            entry.showingOriginal = !entry.showingOriginal;
            return true;
        }
    }

    public boolean prepareRetry(final Entry entry) {
        synchronized (this) {
            // Only a FAILED entry still present in the map can be retried. Resetting it to IDLE
            // lets begin issue a new task.
            if (entries.get(entry.messageId) != entry || entry.status != Status.FAILED) {
                return false;
            }
            entry.status = Status.IDLE;
            entry.lastError = null;
            return true;
        }
    }

    synchronized int size() {
        return entries.size();
    }
}
