/*
 * Records, per message key, which reflective call rendered each content view, so a message can be
 * rerendered later or a view's native rendering restored. Views and receivers are held weakly,
 * while the method and a copy of the arguments are held strongly. Synchronized methods hold the
 * class lock, and each bucket list is additionally locked while it is read or changed. rerender
 * prunes dead or rebound entries from a key's bucket and hands each survivor to RenderDispatcher,
 * gated on that exact registration still being present when it runs. The map is capped by key
 * count, pruned only when a new key arrives.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class RerenderRegistry {
    /**
     * Limits the number of message keys, not the total number of targets.
     */
    private static final int MAX_MESSAGES = 1024;
    private static final Map<String, List<Target>> TARGETS = new ConcurrentHashMap<>();
    /**
     * Monotonic stamp source; a larger stamp means a newer registration.
     */
    private static final AtomicLong REGISTRATION_SEQUENCE = new AtomicLong();

    private RerenderRegistry() {
    }

    /** Registered rerender call for a message's content view. */
    public static final class Target {
        /**
         * Assigned at construction, so a Target that replaces an older one in register gets a
         * fresh, larger stamp.
         */
        private final long registration = REGISTRATION_SEQUENCE.incrementAndGet();
        private final WeakReference<View> contentView;
        private final WeakReference<Object> invocationTarget;
        private final Method method;
        private final Object[] args;

        Target(View view, Object target, Method method, Object[] args) {
            this.contentView = new WeakReference<>(view);
            this.invocationTarget = new WeakReference<>(target);
            this.method = method;
            this.args = args;
        }
    }

    /**
     * Invalid input is ignored; a view already in this key's bucket is replaced in place, so each
     * key holds at most one target per view. The same view may still appear under other keys.
     */
    public static synchronized void register(String messageKey, View view, Object target, Method method,
                                             Object[] args) {
        if (messageKey == null || view == null || method == null || args == null
                || (!Modifier.isStatic(method.getModifiers()) && target == null)) {
            return;
        }
        // Pruning runs only when a new key is about to be created, never for an existing bucket.
        if (!TARGETS.containsKey(messageKey)) {
            pruneIfNeeded();
        }
        List<Target> bucket = TARGETS.computeIfAbsent(messageKey, (String ignored) ->
                new ArrayList<>(2));
        synchronized (bucket) {
            for (int index = 0; index < bucket.size(); index++) {
                if (bucket.get(index).contentView.get() == view) {
                    // The argument array is cloned, so later changes to the caller's array do not
                    // reach the stored call.
                    bucket.set(index, new Target(view, target, method, args.clone()));
                    return;
                }
            }
            bucket.add(new Target(view, target, method, args.clone()));
            return;
        }
    }

    /** Removes every registration of the given view. */
    public static synchronized void unregister(View view) {
        if (view == null) {
            return;
        }
        for (Map.Entry<String, List<Target>> entry : TARGETS.entrySet()) {
            List<Target> bucket = entry.getValue();
            synchronized (bucket) {
                Iterator<Target> iterator = bucket.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().contentView.get() == view) {
                        iterator.remove();
                    }
                }
                if (bucket.isEmpty()) {
                    // The two-argument remove only drops the key while it still maps to this exact
                    // list.
                    TARGETS.remove(entry.getKey(), bucket);
                }
            }
        }
    }

    /**
     * Callers hold the class lock. Returns the key and target with the highest stamp for the view,
     * or null; for example registrations under "A" with stamp 5 and "B" with stamp 9 yield "B".
     */
    private static Map.Entry<String, Target> latestRegistration(View view) {
        Map.Entry<String, Target> latest = null;
        for (Map.Entry<String, List<Target>> bucket : TARGETS.entrySet()) {
            synchronized (bucket.getValue()) {
                for (Target target : bucket.getValue()) {
                    if (target.contentView.get() != view) {
                        continue;
                    }
                    if (latest == null || target.registration > latest.getValue().registration) {
                        latest = new AbstractMap.SimpleImmutableEntry<>(bucket.getKey(), target);
                    }
                }
            }
        }
        return latest;
    }

    /**
     * True only when the view's newest registration still matches its current message id and the
     * call is static or its receiver is still alive.
     */
    static synchronized boolean hasNativeBinding(View view) {
        if (view == null) {
            return false;
        }
        Map.Entry<String, Target> latest = latestRegistration(view);
        return latest != null && stillBound(latest.getKey(), HookBridge.get().messageIdOf(view))
                && (Modifier.isStatic(latest.getValue().method.getModifiers())
                || latest.getValue().invocationTarget.get() != null);
    }

    /** Re-invokes the latest native binding of each view while the runtime is suspended. */
    static synchronized void restoreNativeHosts(Set<View> views) {
        // Checked once up front, so the reflective calls below never run while the runtime is
        // active.
        if (HookRuntime.isActive()) {
            throw new IllegalStateException("Runtime must be suspended");
        }
        // Runs on the caller's thread, bypassing RenderDispatcher and the rerendering flag, and
        // stops at the first failing view, after earlier views were already re-invoked.
        for (View view : views) {
            Map.Entry<String, Target> latest = latestRegistration(view);
            if (latest == null || !stillBound(latest.getKey(),
                    HookBridge.get().messageIdOf(view))) {
                throw new IllegalStateException("Current native icon host binding unavailable");
            }
            Target target = latest.getValue();
            Object receiver = target.invocationTarget.get();
            if (!Modifier.isStatic(target.method.getModifiers()) && receiver == null) {
                throw new IllegalStateException("Native icon host receiver unavailable");
            }
            try {
                target.method.invoke(receiver, target.args);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Native icon host restoration failed", error);
            }
        }
    }

    public static synchronized void clear() {
        TARGETS.clear();
    }

    /**
     * A null on either side counts as bound. Two different keys match only when both are card keys
     * whose cardRowOf values are equal; any other mismatch returns false.
     */
    static boolean stillBound(String expectedKey, String actualKey) {
        if (expectedKey == null || actualKey == null || expectedKey.equals(actualKey)) {
            return true;
        }
        if (!HookBridge.isCardKey(expectedKey) || !HookBridge.isCardKey(actualKey)) {
            return false;
        }
        // Different card keys still match when they refer to the same row.
        return HookBridge.cardRowOf(expectedKey).equals(HookBridge.cardRowOf(actualKey));
    }

    /**
     * Only the bucket for the exact key is visited; related card keys under other keys are not
     * rerendered.
     */
    public static synchronized void rerender(String messageKey) {
        if (messageKey == null) {
            return;
        }
        List<Target> bucket = TARGETS.get(messageKey);
        if (bucket == null) {
            return;
        }
        synchronized (bucket) {
            Iterator<Target> iterator = bucket.iterator();
            while (iterator.hasNext()) {
                Target target = iterator.next();
                View view = target.contentView.get();
                // A collected view can never be rendered again, so its target is removed.
                if (view == null) {
                    iterator.remove();
                    continue;
                }
                if (!stillBound(messageKey, HookBridge.get().messageIdOf(view))) {
                    // Views still hosting an inline icon keep their registration.
                    if (!InlineIconSpan.ownsHost(view)) {
                        iterator.remove();
                    }
                    continue;
                }
                Object receiver = target.invocationTarget.get();
                if (!Modifier.isStatic(target.method.getModifiers()) && receiver == null) {
                    if (!InlineIconSpan.ownsHost(view)) {
                        iterator.remove();
                    }
                    continue;
                }
                // The rerender runs only if this registration is still current when it is dispatched.
                RenderDispatcher.requestRerender(view, messageKey, receiver, target.method, target.args,
                        () -> isCurrentRegistration(messageKey, target));
            }
            // Removing empty buckets keeps the key count, which the cap is based on, accurate.
            if (bucket.isEmpty()) {
                TARGETS.remove(messageKey, bucket);
            }
        }
    }

    /**
     * Runs later on the UI thread; contains compares Targets by identity, since Target defines no
     * equals, so a target replaced or unregistered since queuing fails this check.
     */
    private static synchronized boolean isCurrentRegistration(String messageKey, Target expected) {
        List<Target> bucket = TARGETS.get(messageKey);
        if (bucket == null) {
            return false;
        }
        synchronized (bucket) {
            return bucket.contains(expected);
        }
    }

    /**
     * Called from register under the class lock; the cap check uses "<", so after the new key is
     * added the map can hold exactly MAX_MESSAGES keys.
     */
    private static void pruneIfNeeded() {
        if (TARGETS.size() < MAX_MESSAGES) {
            return;
        }
        // First pass drops targets whose views were collected and any buckets left empty.
        for (Map.Entry<String, List<Target>> entry : TARGETS.entrySet()) {
            List<Target> bucket = entry.getValue();
            synchronized (bucket) {
                Iterator<Target> iterator = bucket.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().contentView.get() == null) {
                        iterator.remove();
                    }
                }
                if (bucket.isEmpty()) {
                    TARGETS.remove(entry.getKey(), bucket);
                }
            }
        }
        if (TARGETS.size() < MAX_MESSAGES) {
            return;
        }
        // Second pass finds, for each live view that hosts an inline icon, its newest
        // registration; those keys must survive.
        Map<View, Map.Entry<String, Target>> newestByHost = new IdentityHashMap<>();
        for (Map.Entry<String, List<Target>> entry : TARGETS.entrySet()) {
            synchronized (entry.getValue()) {
                for (Target target : entry.getValue()) {
                    View host = target.contentView.get();
                    if (host == null || !InlineIconSpan.ownsHost(host)) {
                        continue;
                    }
                    Map.Entry<String, Target> current = newestByHost.get(host);
                    if (current == null || target.registration > current.getValue().registration) {
                        newestByHost.put(host, new AbstractMap.SimpleImmutableEntry<>(entry.getKey(),
                                target));
                    }
                }
            }
        }
        Set<String> retained = new HashSet<>();
        for (Map.Entry<String, Target> entry : newestByHost.values()) {
            retained.add(entry.getKey());
        }
        // The key set is copied because keys are removed while looping; each removal discards the
        // whole bucket, including live views that are not icon hosts, until the map falls below
        // the cap.
        for (String messageKey : new ArrayList<>(TARGETS.keySet())) {
            if (!retained.contains(messageKey)) {
                TARGETS.remove(messageKey);
                if (TARGETS.size() < MAX_MESSAGES) {
                    return;
                }
            }
        }
        // The remaining entries hold the newest binding of a live inline-icon host and are kept.
        throw new IllegalStateException("Native icon host bindings occupy rerender registry capacity");
    }

}
