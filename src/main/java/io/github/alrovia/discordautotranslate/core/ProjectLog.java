/*
 * Writes project messages to logcat under one tag and, when an Output has been attached, to that
 * output as well. Messages are dropped unless configure enabled logging from a snapshot with no
 * config error. The Once variants print a given key at most once per enabled period, and the class
 * lock guards all state.
 */
package io.github.alrovia.discordautotranslate.core;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class ProjectLog {
    private static final String TAG = "DiscordAutoTranslate";
    /**
     * Keys already printed by the Once variants, cleared whenever the enabled flag flips.
     */
    private static final Set<String> REPORTED = new HashSet<>();

    public interface Output {
        void write(int priority, String tag, String message);
    }

    private static Output framework;
    private static boolean enabled;

    private ProjectLog() {
    }

    public static synchronized void attach(Output output) {
        framework = output;
    }

    public static synchronized void configure(Config.Snapshot snapshot) {
        boolean next = snapshot.configError == null && snapshot.loggingEnabled;
        if (enabled != next) {
            REPORTED.clear();
        }
        enabled = next;
    }

    public static void info(String message) {
        emit(Log.INFO, null, message);
    }

    public static void warn(String message) {
        emit(Log.WARN, null, message);
    }

    public static void infoOnce(String key, String message) {
        emit(Log.INFO, key, message);
    }

    public static void warnOnce(String key, String message) {
        emit(Log.WARN, key, message);
    }

    private static synchronized void emit(int priority, String key, String message) {
        // The key is recorded only while logging is enabled, so a suppressed message does not use
        // up its one print.
        if (!enabled || (key != null && !REPORTED.add(key))) return;
        // Each sink's failure is swallowed on its own, so a logcat error does not stop the
        // attached output and logging never throws to callers.
        try {
            Log.println(priority, TAG, message);
        } catch (Throwable ignored) {
        }
        Output output = framework;
        if (output != null) {
            try {
                output.write(priority, TAG, message);
            } catch (Throwable ignored) {
            }
        }
    }
}
