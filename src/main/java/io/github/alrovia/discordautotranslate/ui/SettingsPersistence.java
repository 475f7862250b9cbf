/*
 * Loads saved settings on a background executor and holds back results and other UI actions until
 * the owner is started. post hands each action to the dispatch function, which later calls
 * deliver. deliver runs the action when started, queues it when stopped, and drops it after
 * destroy. start replays queued actions in order, and destroy clears the queue and turns later
 * calls into no-ops. The loading flag allows only one load at a time.
 */
package io.github.alrovia.discordautotranslate.ui;

import android.content.SharedPreferences;

import io.github.alrovia.discordautotranslate.core.ConfigurationSync;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class SettingsPersistence {
    private final Executor executor;
    private final Consumer<Runnable> dispatch;
    /**
     * Holds actions that arrived while stopped, in arrival order, until start runs them.
     */
    private final List<Runnable> deferred = new ArrayList<>();
    private boolean started;
    private boolean loading;
    private boolean destroyed;

    SettingsPersistence(Executor executor, Consumer<Runnable> dispatch) {
        this.executor = executor;
        this.dispatch = dispatch;
    }

    void start() {
        if (destroyed) {
            return;
        }
        started = true;
        // The queue is copied first, so an action that calls stop() can queue later actions
        // without changing the list being iterated.
        List<Runnable> pending = new ArrayList<>(deferred);
        deferred.clear();
        for (Runnable action : pending) {
            deliver(action);
        }
    }

    void stop() {
        started = false;
    }

    void destroy() {
        destroyed = true;
        loading = false;
        deferred.clear();
    }

    boolean isLoading() {
        return loading;
    }

    void post(Runnable action) {
        dispatch.accept(() -> deliver(action));
    }

    void load(SharedPreferences preferences,
            LongSupplier revisionSupplier,
            BooleanSupplier dirtySupplier,
            BiConsumer<ConfigurationSync.LocalState, Boolean> callback) {
        // A second load while one is running is dropped, and its callback is never called.
        if (destroyed || loading) {
            return;
        }
        // The revision is captured before work begins, so any edit made during the load shows up
        // as a changed revision.
        long revisionAtStart = revisionSupplier.getAsLong();
        loading = true;
        try {
            executor.execute(() -> {
                ConfigurationSync.LocalState localState =
                        ConfigurationSync.loadLocal(preferences);
                // The result goes back through post, so it waits while stopped and is discarded
                // after destroy.
                post(() -> {
                    loading = false;
                    // The flag is true only if nothing changed while the state was loading.
                    callback.accept(localState,
                            !dirtySupplier.getAsBoolean()
                                    && revisionAtStart == revisionSupplier.getAsLong());
                });
            });
        } catch (RuntimeException failure) {
            // If the executor rejects the task, the flag is reset so later loads are not blocked
            // for good.
            loading = false;
            throw failure;
        }
    }

    private void deliver(Runnable action) {
        if (destroyed) {
            return;
        }
        if (started) {
            action.run();
        } else {
            deferred.add(action);
        }
    }
}
