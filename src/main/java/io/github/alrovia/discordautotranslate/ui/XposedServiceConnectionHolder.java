/*
 * Keeps one process-wide view of the Xposed service and fans its bind and death events out to
 * weakly held listeners on the main thread. The first bind registers the singleton with
 * XposedServiceHelper; each bind adds a listener and, if a service is already known, delivers it
 * at once. Every service change bumps a generation counter, and currentService and
 * connectionGeneration may only be read on the main thread, where all this state changes.
 */
package io.github.alrovia.discordautotranslate.ui;

import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class XposedServiceConnectionHolder implements XposedServiceHelper.OnServiceListener {
    interface Listener {
        void onServiceConnected(XposedService service);

        void onServiceDied(XposedService service);
    }

    /**
     * Listeners are held through WeakReference so one that is garbage collected without unbinding
     * drops out; cleared entries are pruned in remove, contains and dispatchSnapshot, and add
     * refuses a listener already present by identity.
     */
    static final class Subscriptions<L> {
        private final List<WeakReference<L>> listeners = new ArrayList<>();

        boolean add(L listener) {
            if (contains(listener)) return false;
            listeners.add(new WeakReference<>(listener));
            return true;
        }

        void remove(L listener) {
            for (Iterator<WeakReference<L>> iterator = listeners.iterator(); iterator.hasNext(); ) {
                L current = iterator.next().get();
                if (current == null || current == listener) iterator.remove();
            }
        }

        boolean contains(L listener) {
            boolean found = false;
            for (Iterator<WeakReference<L>> iterator = listeners.iterator(); iterator.hasNext(); ) {
                L current = iterator.next().get();
                if (current == null) iterator.remove();
                else if (current == listener) found = true;
            }
            return found;
        }

        /** Dispatchers must re-check {@link #isBound} for every snapshot entry before delivery. */
        List<WeakReference<L>> dispatchSnapshot() {
            listeners.removeIf(reference -> reference.get() == null);
            return new ArrayList<>(listeners);
        }

        /**
         * WeakReference does not override equals, so this matches the exact reference object: a
         * listener removed after the snapshot, or removed and re-added, fails the check and is
         * skipped.
         */
        boolean isBound(WeakReference<L> snapshotReference) {
            return listeners.contains(snapshotReference);
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final XposedServiceConnectionHolder INSTANCE = new XposedServiceConnectionHolder();
    private final Subscriptions<Listener> subscriptions = new Subscriptions<>();
    private XposedService currentService;
    private long connectionGeneration;
    /**
     * Static and touched only inside dispatchToMain, so registration happens once, on the main
     * thread.
     */
    private static boolean registered;

    private XposedServiceConnectionHolder() {
    }

    /**
     * Runs inline on the main thread and is posted otherwise; a listener bound twice gets no
     * second replay.
     */
    static void bind(Listener listener) {
        dispatchToMain(() -> {
            ensureRegistered();
            if (INSTANCE.subscriptions.add(listener) && INSTANCE.currentService != null) {
                listener.onServiceConnected(INSTANCE.currentService);
            }
        });
    }

    static void unbind(Listener listener) {
        dispatchToMain(() -> INSTANCE.subscriptions.remove(listener));
    }

    static XposedService currentService() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Service snapshot requires the main thread");
        }
        return INSTANCE.currentService;
    }

    static long connectionGeneration() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Service generation requires the main thread");
        }
        return INSTANCE.connectionGeneration;
    }

    private static void ensureRegistered() {
        if (registered) return;
        registered = true;
        XposedServiceHelper.registerListener(INSTANCE);
    }

    @Override
    public void onServiceBind(XposedService service) {
        dispatchToMain(() -> {
            // A repeated bind of the current service changes nothing and notifies no one.
            if (currentService == service) return;
            currentService = service;
            // A listener callback can trigger another bind or death, which runs inline on the main
            // thread and bumps the counter; the loop then stops so the older event is not
            // delivered after the newer one.
            long generation = ++connectionGeneration;
            for (WeakReference<Listener> reference : subscriptions.dispatchSnapshot()) {
                if (generation != connectionGeneration) return;
                Listener listener = reference.get();
                if (listener != null && subscriptions.isBound(reference)) {
                    listener.onServiceConnected(service);
                }
            }
        });
    }

    @Override
    public void onServiceDied(XposedService service) {
        dispatchToMain(() -> {
            // A death of any service other than the current one is ignored.
            if (currentService != service) return;
            currentService = null;
            long generation = ++connectionGeneration;
            for (WeakReference<Listener> reference : subscriptions.dispatchSnapshot()) {
                if (generation != connectionGeneration) return;
                Listener listener = reference.get();
                if (listener != null && subscriptions.isBound(reference)) {
                    listener.onServiceDied(service);
                }
            }
        });
    }

    private static void dispatchToMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else MAIN.post(action);
    }
}
