/*
 * Applies a caller-supplied batch of SharedPreferences edits as a transaction over a declared list
 * of keys, and rolls those keys back to a snapshot if the write or commit fails. commit snapshots
 * the keys, runs the Mutation on the editor and commits. On failure it records the snapshot as
 * pending for that preferences instance, writes the old values back and commits again. If that
 * rollback also fails, the instance stays in the poisoned map and the next commit on it reuses the
 * saved snapshot instead of taking a new one, so the values from before the first failure are not
 * lost.
 */
package io.github.alrovia.discordautotranslate.core;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PreferenceCommit {
    // Preferences whose rollback did not complete, with the snapshot still to be restored.
    private static final Map<SharedPreferences, Snapshot> POISONED = new IdentityHashMap<>();

    private PreferenceCommit() {
    }

    public static synchronized boolean isPoisoned(SharedPreferences preferences) {
        return POISONED.containsKey(preferences);
    }

    public static synchronized Result commit(
            SharedPreferences preferences,
            SharedPreferences.Editor editor,
            String[] keys,
            Mutation mutation
    ) {
        Throwable failure;
        Snapshot pending;
        try {
            pending = POISONED.get(preferences);
            // A retry on a poisoned instance must pass the same keys in the same order, because
            // Arrays.equals compares position by position; {"a","b"} after {"b","a"} is rejected.
            if (pending != null && !Arrays.equals(pending.keys, keys)) {
                throw new IllegalArgumentException("Transaction keys changed during recovery");
            }
            if (pending == null) {
                pending = new Snapshot(preferences, keys);
            }
        } catch (Throwable snapshotFailure) {
            // Returned before the mutation runs, so nothing is written and any existing poisoned
            // entry is left in place.
            return new Result(false, snapshotFailure, false, null);
        }
        try {
            mutation.write(editor);
            if (editor.commit()) {
                // The new values are committed, so any pending recovery snapshot is no longer
                // needed.
                POISONED.remove(preferences);
                return new Result(true, null, false, null);
            }
            // A commit that returned false leaves failure null, so committed false with a null
            // failure means the editor refused the write.
            failure = null;
        } catch (Throwable writeFailure) {
            failure = writeFailure;
        }
        // Registered before restoring, so if the rollback throws or fails the next call finds this
        // snapshot.
        POISONED.put(preferences, pending);
        try {
            pending.restore(editor);
            if (editor.commit()) {
                POISONED.remove(preferences);
                return new Result(false, failure, false, null);
            }
            // The rollback commit returned false: rollbackFailed is true with no throwable, and
            // the instance stays poisoned.
            return new Result(false, failure, true, null);
        } catch (Throwable rollbackFailure) {
            return new Result(false, failure, true, rollbackFailure);
        }
    }

    private static final class Snapshot {
        final String[] keys;
        final Map<String, Object> values = new LinkedHashMap<>();

        Snapshot(SharedPreferences preferences, String[] keys) {
            // Cloned so that later changes to the caller's array cannot alter the key list used
            // for recovery.
            this.keys = keys.clone();
            Map<String, ?> current = preferences.getAll();
            for (String key : this.keys) {
                // Keys absent now are left out of values, and restore removes them.
                if (!current.containsKey(key)) continue;
                Object value = current.get(key);
                if (value instanceof Set) {
                    // The set from getAll is copied into a new set, and any non-String element
                    // makes the whole snapshot fail.
                    Set<String> copy = new HashSet<>();
                    for (Object item : (Set<?>) value) {
                        if (!(item instanceof String)) {
                            throw new IllegalArgumentException("Unsupported preference type");
                        }
                        copy.add((String) item);
                    }
                    value = copy;
                } else if (!(value instanceof String) && !(value instanceof Boolean)
                        && !(value instanceof Integer) && !(value instanceof Long)
                        && !(value instanceof Float)) {
                    throw new IllegalArgumentException("Unsupported preference type");
                }
                values.put(key, value);
            }
        }

        /**
         * Writes back every snapshot key, removing those that were absent when the snapshot was
         * taken. The final branch can only be a string set because the constructor admits nothing
         * else, and it copies again so the stored snapshot stays unchanged across repeated
         * rollback attempts.
         */
        void restore(SharedPreferences.Editor editor) {
            for (String key : keys) {
                if (!values.containsKey(key)) {
                    editor.remove(key);
                    continue;
                }
                Object value = values.get(key);
                if (value instanceof String) editor.putString(key, (String) value);
                else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof Integer) editor.putInt(key, (Integer) value);
                else if (value instanceof Long) editor.putLong(key, (Long) value);
                else if (value instanceof Float) editor.putFloat(key, (Float) value);
                else {
                    @SuppressWarnings("unchecked")
                    Set<String> set = new HashSet<>((Set<String>) value);
                    editor.putStringSet(key, set);
                }
            }
        }
    }

    public interface Mutation {
        void write(SharedPreferences.Editor editor);
    }

    /**
     * committed is true only when the mutation's commit succeeded. rollbackFailed is true when the
     * restore commit returned false or threw, which leaves the instance poisoned.
     */
    public static final class Result {
        public final boolean committed;
        public final Throwable failure;
        public final boolean rollbackFailed;
        public final Throwable rollbackFailure;

        private Result(boolean committed, Throwable failure, boolean rollbackFailed, Throwable rollbackFailure) {
            this.committed = committed;
            this.failure = failure;
            this.rollbackFailed = rollbackFailed;
            this.rollbackFailure = rollbackFailure;
        }
    }
}
