/*
 * Schedules rerender calls onto the main looper and runs each one only if the runtime lease is
 * available and the dispatcher generation is unchanged when it runs. install creates the handler
 * and reset discards it; both advance the shared epoch under the class lock. requestRerender
 * checks, both when queuing and again on the UI thread, that the view still shows the expected
 * message. If so, invokeRerender calls the method reflectively with a thread-local flag raised,
 * then asks RowRefresher to invalidate the row. Before install or after reset, post returns false
 * and nothing runs.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.github.alrovia.discordautotranslate.core.ProjectLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** Owns the lifecycle of rerender work and executes it only on the UI thread. */
public final class RenderDispatcher {
    /**
     * Null until install and again after reset; read and written only under the class lock.
     */
    private static Handler handler;
    /**
     * Generation counter advanced by every install and reset; for example work posted at epoch 3
     * is dropped if a reset moves it to 4 before it runs.
     */
    private static long epoch;
    /**
     * Set only on the thread running invokeRerender's reflective call, so code reached from that
     * call can detect it through isRerendering.
     */
    private static final ThreadLocal<Boolean> RERENDERING = new ThreadLocal<>();

    private RenderDispatcher() {
    }

    public static synchronized void install() {
        handler = new Handler(Looper.getMainLooper());
        // A reinstall leaves the old handler's queue intact, so bumping the epoch is what makes
        // those stale tasks return without running.
        epoch++;
    }

    public static synchronized void reset() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        epoch++;
        // Row refresh state is reset together with the dispatcher so no invalidation outlives it.
        RowRefresher.reset();
    }

    static boolean post(final Runnable work) {
        final Handler target;
        final long generation;
        // The handler and epoch are captured as one consistent pair, while the post itself happens
        // outside the lock.
        synchronized (RenderDispatcher.class) {
            target = handler;
            generation = epoch;
        }
        if (target == null) {
            return false;
        }
        // Returns Handler.post's result, which is false when the main looper is exiting.
        return target.post(() -> {
            try (HookRuntime.Lease lease = HookRuntime.enter()) {
                if (lease == null) {
                    // The runtime is not active when the posted work reaches the UI thread.
                    return;
                }
                // Work queued before a reset or reinstall is dropped.
                synchronized (RenderDispatcher.class) {
                    // Both the captured generation and the captured handler must still be current;
                    // either change means a reset or reinstall happened meanwhile.
                    if (generation != epoch || target != handler) {
                        return;
                    }
                }
                work.run();
            }
        });
    }

    static boolean isRerendering() {
        return Boolean.TRUE.equals(RERENDERING.get());
    }

    /**
     * The message key is compared with the view's current message id now and again on the UI
     * thread; a null view or key skips both checks.
     */
    static void requestRerender(final View view, final String messageKey, final Object target,
                                final Method method, final Object[] args,
                                final BooleanSupplier active) {
        // Nothing can be invoked without a method and arguments, or for an instance method without
        // a receiver.
        if (method == null || args == null) {
            return;
        }
        if (!Modifier.isStatic(method.getModifiers()) && target == null) {
            return;
        }
        final String boundContentKey = HookBridge.get().messageIdOf(view);
        ProjectLog.info("rerender queued targetValid="
                + (view == null || messageKey == null
                || RerenderRegistry.stillBound(messageKey, boundContentKey))
                + " viewAttached=" + (view != null && view.isAttachedToWindow()));
        // A view already rebound to another message is dropped here, before any work is queued.
        if (view != null && messageKey != null
                && !RerenderRegistry.stillBound(messageKey, boundContentKey)) {
            return;
        }
        // post's result is ignored, so without an installed handler the request vanishes silently.
        post(() -> {
            if (!active.getAsBoolean()) {
                return;
            }
            // Re-read on the UI thread because the view may have been recycled between queuing and
            // dispatch.
            String boundMessageId = HookBridge.get().messageIdOf(view);
            if (view == null || messageKey == null
                    || RerenderRegistry.stillBound(messageKey, boundMessageId)) {
                ProjectLog.info("rerender dispatched viewAttached="
                        + (view != null && view.isAttachedToWindow()) + " viewClass="
                        + (view == null ? "null" : view.getClass().getName()));
                invokeRerender(target, view, messageKey, method, args);
            }
        });
    }

    private static void invokeRerender(final Object target, final View view, final String messageKey,
                                       final Method method, final Object[] args) {
        if (!Modifier.isStatic(method.getModifiers()) && target == null) {
            return;
        }
        // The row to invalidate falls back to the receiver when no view was given and the receiver
        // is itself a View.
        View row = view;
        if (row == null && target instanceof View) {
            row = (View) target;
        }
        // The previous value is restored afterwards, so a nested rerender leaves an outer true
        // flag in place instead of clearing it.
        final Boolean previous = RERENDERING.get();
        RERENDERING.set(Boolean.TRUE);
        try {
            // Exceptions thrown by the method arrive wrapped by reflection; any failure is logged
            // once under a fixed key and skips the row invalidation.
            method.invoke(target, args);
        } catch (Throwable error) {
            ProjectLog.warnOnce("rerender.invoke.failed", "rerender invocation failed error="
                    + error.getClass().getSimpleName());
            return;
        } finally {
            if (previous == null) {
                RERENDERING.remove();
            } else {
                RERENDERING.set(previous);
            }
        }
        ProjectLog.info("rerender method completed viewAttached="
                + (row != null && row.isAttachedToWindow()));
        // Reached only after a successful invocation.
        RowRefresher.postInvalidateRow(HookBridge.get()::messageIdOf, messageKey, row);
    }
}
