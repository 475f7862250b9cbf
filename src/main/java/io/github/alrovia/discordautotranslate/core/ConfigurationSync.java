/*
 * Keeps the translator settings in a local SharedPreferences store and a remote one in step,
 * limited to the keys in CONFIG_KEYS. Every write first builds a Values set that accepts only
 * String, Boolean or Integer values, and Config.read must parse that set without a configError, so
 * invalid data is rejected before any editor is touched. synchronize picks its direction from a
 * local marker: an uninitialized store imports from remote through a PreferenceCommit transaction,
 * and an initialized one exports to remote. save commits a snapshot locally and then exports it.
 * All public methods hold the PreferenceCommit.class lock, and synchronize and save report
 * failures as Result values rather than throwing.
 */
package io.github.alrovia.discordautotranslate.core;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConfigurationSync {
    /**
     * These are the only keys this class reads, writes or removes, and their order fixes the order
     * of Values.raw and of staging. A key missing from a validated source is removed from the
     * target on commit, not left at its old value.
     */
    public static final List<String> CONFIG_KEYS = Collections.unmodifiableList(Arrays.asList(
            Config.KEY_ENABLED,
            Config.KEY_LOGGING_ENABLED,
            Config.KEY_TRANSLATION_SCOPE,
            Config.KEY_API_URL,
            Config.KEY_API_KEY,
            Config.KEY_MODEL,
            Config.KEY_TARGET_LANG,
            Config.KEY_EXTRA_HEADERS,
            Config.KEY_SYSTEM_PROMPT,
            Config.KEY_PROTOCOL,
            Config.KEY_STREAMING,
            Config.KEY_TIMEOUT_MS,
            Config.KEY_MAX_CONCURRENCY
    ));
    /**
     * Local-only marker. When present and true, synchronize treats local as the source and
     * exports; when absent or false, it imports from remote. It never reaches remote, because
     * stage only walks CONFIG_KEYS.
     */
    private static final String KEY_LOCAL_INITIALIZED = "settings_initialized";
    /**
     * Every key that commitLocal touches (all CONFIG_KEYS plus the marker), handed to
     * PreferenceCommit.commit so the transaction covers each of them.
     */
    private static final String[] LOCAL_COMMIT_KEYS = localCommitKeys();

    public enum Direction {
        IMPORT,
        EXPORT,
        SAVE
    }

    /**
     * POISONED comes only from a poisoned local store. INVALID_SOURCE comes from validation
     * (IllegalArgumentException), and FAILED from any other throwable caught in synchronize or
     * save.
     */
    public enum Status {
        SUCCESS,
        INVALID_SOURCE,
        LOCAL_COMMIT_FAILED,
        REMOTE_COMMIT_FAILED,
        POISONED,
        FAILED
    }

    /**
     * Result of loadLocal. poisoned is true only when PreferenceCommit reports the store poisoned;
     * an unreadable but unpoisoned store yields the same invalid snapshot with poisoned false.
     */
    public static final class LocalState {
        public final Config.Snapshot snapshot;
        public final boolean poisoned;

        private LocalState(Config.Snapshot snapshot, boolean poisoned) {
            this.snapshot = snapshot;
            this.poisoned = poisoned;
        }
    }

    /**
     * direction is null when synchronize stops before choosing one, which happens for a poisoned
     * store or a malformed marker. transaction is null whenever no local commit was attempted.
     */
    public static final class Result {
        public final Direction direction;
        public final Status status;
        public final boolean localCommitted;
        public final PreferenceCommit.Result transaction;
        public final Throwable failure;

        private Result(Direction direction, Status status,
                       boolean localCommitted, PreferenceCommit.Result transaction,
                       Throwable failure) {
            this.direction = direction;
            this.status = status;
            this.localCommitted = localCommitted;
            this.transaction = transaction;
            this.failure = failure;
        }

        public boolean succeeded() {
            return status == Status.SUCCESS;
        }

        /**
         * True only for an IMPORT that succeeded and wrote local; EXPORT and SAVE never count.
         */
        public boolean imported() {
            return direction == Direction.IMPORT && succeeded() && localCommitted;
        }
    }

    /**
     * A validated subset of the config keys, kept in CONFIG_KEYS order and holding only String,
     * Boolean or Integer values.
     */
    private static final class Values {
        final Map<String, Object> raw = new LinkedHashMap<>();

        /**
         * Checks each known key present in source and ignores keys outside CONFIG_KEYS. A present
         * key whose value is null or of another type throws. Accepted values are also loaded into
         * a MemoryPrefs so the set can be checked as a whole.
         */
        static Values validate(Map<String, ?> source) {
            Values values = new Values();
            MemoryPrefs memory = new MemoryPrefs();
            for (String key : CONFIG_KEYS) {
                if (!source.containsKey(key)) continue;
                Object value = source.get(key);
                if (!(value instanceof String)
                        && !(value instanceof Boolean)
                        && !(value instanceof Integer)) {
                    throw new IllegalArgumentException("Invalid configuration value type");
                }
                values.raw.put(key, value);
                memory.put(key, value);
            }
            // Per-value type checks are not enough. Config.read over the accepted values must
            // report no configError; otherwise the entire source is rejected and nothing is
            // written.
            if (Config.read(memory).configError != null) {
                throw new IllegalArgumentException("Invalid configuration snapshot");
            }
            return values;
        }

        /**
         * Turns a valid snapshot into a sparse map that omits values equal to the built-in
         * defaults, then runs it through validate. For example, a model of gpt-4o-mini is left
         * out, so stage removes api_model from the store. enabled, logging, protocol and streaming
         * are always written, while the scope is written as JSON only when it differs from
         * TranslationScope.ALL.
         */
        static Values fromSnapshot(Config.Snapshot snapshot) {
            if (snapshot.configError != null) {
                throw new IllegalArgumentException("Invalid configuration snapshot");
            }
            Map<String, Object> values = new LinkedHashMap<>();
            values.put(Config.KEY_ENABLED, snapshot.enabled);
            values.put(Config.KEY_LOGGING_ENABLED, snapshot.loggingEnabled);
            if (!TranslationScope.ALL.equals(snapshot.translationScope)) {
                values.put(Config.KEY_TRANSLATION_SCOPE, snapshot.translationScope.toJson());
            }
            values.put(Config.KEY_PROTOCOL, snapshot.protocol);
            values.put(Config.KEY_STREAMING, snapshot.streaming);
            putUnlessDefault(values, Config.KEY_API_URL, snapshot.apiUrl,
                    Config.DEF_API_URL);
            putUnlessDefault(values, Config.KEY_API_KEY, snapshot.apiKey,
                    Config.DEF_API_KEY);
            putUnlessDefault(values, Config.KEY_MODEL, snapshot.model,
                    Config.DEF_MODEL);
            putUnlessDefault(values, Config.KEY_TARGET_LANG, snapshot.targetLang,
                    Config.DEF_TARGET_LANG);
            putUnlessDefault(values, Config.KEY_EXTRA_HEADERS, snapshot.extraHeaders,
                    Config.DEF_EXTRA_HEADERS);
            putUnlessDefault(values, Config.KEY_SYSTEM_PROMPT, snapshot.systemPrompt,
                    Config.DEF_SYSTEM_PROMPT);
            // Defaults are Integer objects compared with equals, so a snapshot value is dropped
            // only when it boxes to an equal Integer, such as 30000.
            putUnlessDefault(values, Config.KEY_TIMEOUT_MS, snapshot.timeoutMs,
                    Config.DEF_TIMEOUT_MS);
            putUnlessDefault(values, Config.KEY_MAX_CONCURRENCY,
                    snapshot.maxConcurrency, Config.DEF_MAX_CONCURRENCY);
            // Revalidating makes snapshot-derived values obey the same type and Config.read rules
            // as imported ones.
            return validate(values);
        }

        /**
         * defaultValue is never null here, so a null value never equals it; the null is then
         * stored and rejected by validate.
         */
        private static void putUnlessDefault(Map<String, Object> target,
                                             String key, Object value, Object defaultValue) {
            if (!defaultValue.equals(value)) {
                target.put(key, value);
            }
        }

        /**
         * Makes the target's config keys mirror raw exactly. Present keys are written with their
         * own type, absent keys are removed, and keys outside CONFIG_KEYS are left alone. Nothing
         * is committed here; the caller owns the editor.
         */
        void stage(SharedPreferences.Editor editor) {
            for (String key : CONFIG_KEYS) {
                if (!raw.containsKey(key)) {
                    editor.remove(key);
                    continue;
                }
                Object value = raw.get(key);
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else {
                    // Any value that is neither String nor Boolean is cast to Integer, which holds
                    // because validate admits no fourth type.
                    editor.putInt(key, (Integer) value);
                }
            }
        }
    }

    private ConfigurationSync() {
    }

    /**
     * Builds CONFIG_KEYS followed by the marker, so the 13 config keys give an array of 14.
     */
    private static String[] localCommitKeys() {
        String[] values = new String[CONFIG_KEYS.size() + 1];
        for (int index = 0; index < CONFIG_KEYS.size(); index++) {
            values[index] = CONFIG_KEYS.get(index);
        }
        values[CONFIG_KEYS.size()] = KEY_LOCAL_INITIALIZED;
        return values;
    }

    /**
     * Runs under the same lock as synchronize and save, so it cannot interleave with their
     * commits.
     */
    public static LocalState loadLocal(SharedPreferences local) {
        synchronized (PreferenceCommit.class) {
            if (PreferenceCommit.isPoisoned(local)) {
                return new LocalState(Config.invalidSnapshot(), true);
            }
            try {
                // Any RuntimeException from reading or validating, including
                // IllegalArgumentException, becomes an invalid snapshot instead of propagating.
                Values values = Values.validate(local.getAll());
                // Config.read gets only the validated config keys, not the raw getAll map, so the
                // marker and other stray keys never reach it.
                MemoryPrefs memory = new MemoryPrefs();
                for (Map.Entry<String, Object> entry : values.raw.entrySet()) {
                    memory.put(entry.getKey(), entry.getValue());
                }
                return new LocalState(Config.read(memory), false);
            } catch (RuntimeException invalid) {
                return new LocalState(Config.invalidSnapshot(), false);
            }
        }
    }

    public static Result synchronize(SharedPreferences local, SharedPreferences remote) {
        synchronized (PreferenceCommit.class) {
            Direction direction = null;
            try {
                // A poisoned store blocks both directions before anything is read or written.
                if (PreferenceCommit.isPoisoned(local)) {
                    return result(null, Status.POISONED, false, null, null);
                }
                Map<String, ?> localValues = local.getAll();
                // A marker of the wrong type makes the store unusable as either source or target,
                // so nothing is done and direction stays null.
                if (localValues.containsKey(KEY_LOCAL_INITIALIZED)
                        && !(localValues.get(KEY_LOCAL_INITIALIZED) instanceof Boolean)) {
                    return result(null, Status.INVALID_SOURCE, false, null, null);
                }
                // A missing or false marker means local has never been written, so settings are
                // imported from remote. A true marker means local is exported to remote.
                boolean initialized = Boolean.TRUE.equals(
                        localValues.get(KEY_LOCAL_INITIALIZED));
                direction = initialized ? Direction.EXPORT : Direction.IMPORT;
                Map<String, ?> source = initialized ? localValues : remote.getAll();
                // Validation happens before any write. A failure reaches the
                // IllegalArgumentException handler with the chosen direction already set.
                Values values = Values.validate(source);
                if (initialized) {
                    // Export writes nothing locally, so localCommitted is false and there is no
                    // transaction.
                    return export(remote, values, direction, false, null);
                }
                // Import writes remote's values and sets the marker in one transaction, so the
                // next synchronize exports instead of importing again.
                PreferenceCommit.Result transaction = commitLocal(local, values);
                return result(direction, transaction.committed
                                ? Status.SUCCESS
                                : Status.LOCAL_COMMIT_FAILED,
                        transaction.committed, transaction, transaction.failure);
            } catch (IllegalArgumentException invalidSource) {
                // IllegalArgumentException is caught before Throwable, so validation failures
                // report INVALID_SOURCE and everything else reports FAILED.
                return result(direction, Status.INVALID_SOURCE, false, null,
                        invalidSource);
            } catch (Throwable failure) {
                return result(direction, Status.FAILED, false, null, failure);
            }
        }
    }

    /**
     * Writes local first, and remote only after local commits. A null snapshot validates an empty
     * map, which stage turns into removing every config key. A null remote means a local-only
     * save. A remote failure returns REMOTE_COMMIT_FAILED with localCommitted true, and the local
     * write is not undone.
     */
    public static Result save(SharedPreferences local, SharedPreferences remote,
                              Config.Snapshot snapshot) {
        synchronized (PreferenceCommit.class) {
            try {
                Values values = snapshot == null
                        ? Values.validate(Collections.emptyMap())
                        : Values.fromSnapshot(snapshot);
                PreferenceCommit.Result transaction = commitLocal(local, values);
                if (!transaction.committed) {
                    return result(Direction.SAVE, Status.LOCAL_COMMIT_FAILED, false,
                            transaction, transaction.failure);
                }
                if (remote == null) {
                    return result(Direction.SAVE, Status.SUCCESS, true, transaction,
                            null);
                }
                return export(remote, values, Direction.SAVE, true, transaction);
            } catch (IllegalArgumentException invalidSnapshot) {
                return result(Direction.SAVE, Status.INVALID_SOURCE, false, null,
                        invalidSnapshot);
            } catch (Throwable failure) {
                return result(Direction.SAVE, Status.FAILED, false, null, failure);
            }
        }
    }

    /**
     * Stages the values and sets the marker inside the PreferenceCommit transaction, so every
     * local save or import also marks the store initialized.
     */
    private static PreferenceCommit.Result commitLocal(SharedPreferences local, Values values) {
        return PreferenceCommit.commit(local, local.edit(), LOCAL_COMMIT_KEYS,
                editor -> {
                    values.stage(editor);
                    editor.putBoolean(KEY_LOCAL_INITIALIZED, true);
                });
    }

    /**
     * Uses a plain editor commit on remote, outside PreferenceCommit. A false commit gives
     * REMOTE_COMMIT_FAILED with no failure, and a throw gives the same status carrying the
     * throwable. localCommitted and transaction pass through from the caller.
     */
    private static Result export(SharedPreferences remote, Values values,
                                 Direction direction, boolean localCommitted,
                                 PreferenceCommit.Result transaction) {
        try {
            SharedPreferences.Editor editor = remote.edit();
            values.stage(editor);
            return result(direction, editor.commit()
                            ? Status.SUCCESS
                            : Status.REMOTE_COMMIT_FAILED,
                    localCommitted, transaction, null);
        } catch (Throwable failure) {
            return result(direction, Status.REMOTE_COMMIT_FAILED,
                    localCommitted, transaction, failure);
        }
    }

    private static Result result(Direction direction, Status status,
                                 boolean localCommitted,
                                 PreferenceCommit.Result transaction,
                                 Throwable failure) {
        return new Result(direction, status, localCommitted, transaction, failure);
    }
}
