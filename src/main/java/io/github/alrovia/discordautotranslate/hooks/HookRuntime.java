package io.github.alrovia.discordautotranslate.hooks;

import java.util.concurrent.TimeUnit;

/**
 * Lifecycle gate for hook callbacks. {@link #enter()} admits a callback only while the
 * runtime is active; {@link #suspendAndAwait(long)} stops admission and waits, under the
 * same monitor, until every admitted callback has closed its {@link Lease}.
 */
public final class HookRuntime {
    private HookRuntime() {}

    public static final class Lease implements AutoCloseable {
        private boolean closed;

        private Lease() {}

        @Override public void close() {
            synchronized (LOCK) {
                if (closed) return;
                closed = true;
                admitted--;
                if (admitted == 0) LOCK.notifyAll();
            }
        }
    }

    private static final Object LOCK = new Object();
    private static volatile boolean active;
    private static int admitted;
    private static int drains;

    public static boolean isActive() {
        return active;
    }

    /** Enters one lifecycle-bound callback unless the runtime is inactive. */
    public static Lease enter() {
        synchronized (LOCK) {
            if (!active) return null;
            ++admitted;
            return new Lease();
        }
    }

    public static void activate() {
        synchronized (LOCK) {
            if (admitted != 0 || drains != 0) {
                throw new IllegalStateException("Previous runtime calls have not drained");
            }
            active = true;
        }
    }

    /** Stops future admission without draining. */
    public static void suspend() {
        synchronized (LOCK) {
            active = false;
        }
    }

    public static boolean suspendAndAwait(long timeoutMillis) {
        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMillis));
        long started = System.nanoTime();
        synchronized (LOCK) {
            active = false;
            ++drains;
            try {
                while (admitted != 0) {
                    long remaining = timeoutNanos - (System.nanoTime() - started);
                    if (remaining <= 0L) return false;
                    try {
                        TimeUnit.NANOSECONDS.timedWait(LOCK, remaining);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                return true;
            } finally {
                --drains;
            }
        }
    }
}
