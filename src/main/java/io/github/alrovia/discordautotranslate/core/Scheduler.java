/*
 * Runs translation jobs on a fixed pool of daemon threads and hands each outcome to the main
 * thread. submit keys tasks by message ID, content hash and generation in inFlight and queues them
 * in a pending deque bounded at 512. dispatchLocked starts them while fewer than
 * configuredConcurrency are active; runTask rechecks cancellation and acceptance, calls the
 * engine, then dispatches the next waiting task. postResult captures deliveryEpoch and uses
 * MainThread.post, where counters are updated and the callback learns whether the task is still
 * current. shutdown raises the epoch, clears the queues and cancels running engines, and reset
 * retires the singleton so the next get builds a new one.
 */
package io.github.alrovia.discordautotranslate.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 翻译任务调度：在固定线程池中执行，结果投递到主线程。
 */
public final class Scheduler {

    /**
     * POOL_MAX caps both the pool's threads and the configurable concurrency; PENDING_CAPACITY
     * bounds this class's own waiting deque, not the executor queue.
     */
    private static final int POOL_MAX = 8;
    private static final int PENDING_CAPACITY = 512;

    private static volatile Scheduler sInstance;
    /**
     * Guarded by the Scheduler class lock; it holds replaced instances until resetAndAwait sees
     * them terminate.
     */
    private static final List<Scheduler> RETIRED = new ArrayList<>();

    public interface Engine {
        String translate(String text) throws Exception;

        /**
         * The default interrupts the worker, and runTask checks the interrupt flag just before
         * calling translate.
         */
        default void cancel(Thread worker) {
            worker.interrupt();
        }
    }

    public interface Acceptance {
        /**
         * Called from submit, worker threads and the main thread, sometimes under lifecycleLock;
         * an exception counts as not valid.
         */
        boolean isStillValid(TranslationTaskId id);
    }

    public interface Callback {
        /**
         * Runs through MainThread.post. stillValid is false when the task was replaced under its
         * key or is no longer accepted, and error carries cancellation, rejection, overload or
         * engine failures.
         */
        void onResult(TranslationTaskId id, boolean stillValid, String value,
                Throwable error);
    }

    /**
     * AbortPolicy makes execute throw RejectedExecutionException, which dispatchLocked turns into
     * an error result.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(
            POOL_MAX, POOL_MAX,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(POOL_MAX),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "dat-translate");
                    t.setDaemon(true);
                    return t;
                }
            },
            new ThreadPoolExecutor.AbortPolicy()
    );

    private final Object lifecycleLock = new Object();
    private final ArrayDeque<Task> pending = new ArrayDeque<>();
    private final Map<TaskKey, Task> inFlight = new HashMap<>();
    private final Set<Task> activeTasks = new HashSet<>();
    private int configuredConcurrency = Math.max(1, Math.min(POOL_MAX, Config.DEF_MAX_CONCURRENCY));
    /**
     * Equals the size of activeTasks: tasks handed to the pool that have not yet finished or been
     * removed by shutdown.
     */
    private int activeCount;
    /**
     * Raised only by shutdown; results posted under an older value are dropped on the main thread.
     */
    private long deliveryEpoch;
    /**
     * Volatile so runTask can test it without the lock.
     */
    private volatile boolean shutdown;

    /**
     * Updated only in postResult's main-thread step, where each delivered task increments exactly
     * one of the three.
     */
    private final AtomicInteger completed = new AtomicInteger();
    private final AtomicInteger discarded = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    /**
     * Double-checked creation; the volatile slot lets the unlocked read see a fully built
     * instance.
     */
    public static Scheduler get() {
        Scheduler existing = sInstance;
        if (existing != null) return existing;
        synchronized (Scheduler.class) {
            existing = sInstance;
            if (existing != null) return existing;
            sInstance = new Scheduler();
            return sInstance;
        }
    }

    /**
     * 调用方必须持有 {@link Scheduler} 类锁。当前单例被移入 RETIRED 并脱离单例槽，
     * 之后的首次访问会创建新实例。
     */
    private static Scheduler retireCurrentLocked() {
        Scheduler previous = sInstance;
        if (previous == null) return null;
        RETIRED.add(previous);
        sInstance = null;
        return previous;
    }

    public static void reset() {
        Scheduler previous;
        synchronized (Scheduler.class) {
            previous = retireCurrentLocked();
        }
        // Shutdown runs after the class lock is released, so engine cancel calls never run while
        // holding it.
        if (previous != null) previous.shutdown();
    }

    /**
     * 关闭当前及所有已退役的实例并在共同的时间预算内等待其终止。任一实例未能按时终止时返回 {@code false}。
     */
    public static boolean resetAndAwait(long timeoutMillis) {
        List<Scheduler> retired;
        synchronized (Scheduler.class) {
            retireCurrentLocked();
            retired = new ArrayList<>(RETIRED);
        }
        // The budget is shared: with 100 ms, if the first instance takes 70 ms, the next gets at
        // most 30 ms and later ones may get 0.
        long budget = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMillis));
        long started = System.nanoTime();
        // An instance already shut down by an earlier reset simply returns from shutdown.
        for (Scheduler scheduler : retired) scheduler.shutdown();
        boolean terminated = true;
        for (Scheduler scheduler : retired) {
            long remaining = Math.max(0L, budget - (System.nanoTime() - started));
            if (scheduler.awaitTermination(remaining, TimeUnit.NANOSECONDS)) {
                synchronized (Scheduler.class) {
                    // Only terminated instances leave RETIRED; the rest stay for a later call.
                    RETIRED.remove(scheduler);
                }
            } else {
                terminated = false;
            }
        }
        return terminated;
    }

    public void shutdown() {
        // Workers are gathered under the lock but cancelled after it, since cancel is engine code.
        Map<Thread, Engine> activeWorkers = new HashMap<>();
        synchronized (lifecycleLock) {
            if (shutdown) return;
            shutdown = true;
            // Invalidates results already posted to the main thread.
            deliveryEpoch++;
            for (Task task : activeTasks) {
                if (task.worker != null) activeWorkers.put(task.worker, task.engine);
            }
            pending.clear();
            inFlight.clear();
            // shutdownNow hands back tasks still in the executor queue. These never reach runTask,
            // so their slots are released here, while started tasks release theirs in runTask.
            for (Runnable queued : pool.shutdownNow()) {
                if (activeTasks.remove(queued)) activeCount--;
            }
        }
        for (Map.Entry<Thread, Engine> entry : activeWorkers.entrySet()) {
            // 取消可能抛出异常；关闭仍须继续处理其余工作线程。
            try {
                entry.getValue().cancel(entry.getKey());
            } catch (Throwable ignored) {
            }
        }
    }

    /** 有界终止等待；超时后线程池仍拒绝新任务且不会回调旧 UI 作用域。 */
    public boolean shutdownAndAwait(long timeoutMillis) {
        shutdown();
        // Returns false on timeout or interrupt; the instance stays shut down either way.
        return awaitTermination(Math.max(0L, timeoutMillis), TimeUnit.MILLISECONDS);
    }

    private boolean awaitTermination(long timeout, TimeUnit unit) {
        try {
            return pool.awaitTermination(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** 调整并发上限（限制在 1 到 POOL_MAX 之间）并派发等待中的任务。 */
    public void setMaxConcurrency(int maxConcurrency) {
        List<Runnable> ready = new ArrayList<>();
        synchronized (lifecycleLock) {
            // Example: 20 becomes 8 and 0 becomes 1. Raising the cap starts waiting tasks at once,
            // while lowering it stops no running task and only holds back new dispatch.
            configuredConcurrency = Math.max(1, Math.min(POOL_MAX, maxConcurrency));
            dispatchLocked(ready);
        }
        // Rejection results are posted outside the lock.
        for (Runnable runnable : ready) runnable.run();
    }

    public int completedCount() {
        return completed.get();
    }

    public int discardedCount() {
        return discarded.get();
    }

    public int failedCount() {
        return failed.get();
    }

    public String stats() {
        synchronized (lifecycleLock) {
            return "scheduler[completed=" + completed.get()
                    + ", discarded=" + discarded.get()
                    + ", failed=" + failed.get()
                    + ", inFlight=" + inFlight.size()
                    + ", active=" + activeCount
                    + ", pending=" + pending.size()
                    + ", concurrency=" + configuredConcurrency + "]";
        }
    }

    /** 以消息 ID、内容哈希与渲染代次共同标识一个任务。 */
    private static final class TaskKey {
        /**
         * Same message and content with a new generation is a distinct key, so both tasks can be
         * in flight at once.
         */
        final String messageId;
        final String contentHash;
        final int generation;

        TaskKey(TranslationTaskId id) {
            this.messageId = id.messageId;
            this.contentHash = id.contentHash;
            this.generation = id.generation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TaskKey)) return false;
            TaskKey other = (TaskKey) o;
            return generation == other.generation
                    && messageId.equals(other.messageId)
                    && contentHash.equals(other.contentHash);
        }

        @Override
        public int hashCode() {
            int result = messageId.hashCode();
            result = 31 * result + contentHash.hashCode();
            return 31 * result + generation;
        }
    }

    private final class Task implements Runnable {
        final TranslationTaskId id;
        final TaskKey key;
        final String text;
        final Engine engine;
        final Acceptance acceptance;
        final Callback callback;
        /**
         * obsolete is read without the lock in isStillValid; delivered and worker are touched only
         * under lifecycleLock.
         */
        volatile boolean obsolete;
        boolean delivered;
        Thread worker;

        Task(TranslationTaskId id, String text, Engine engine, Acceptance acceptance,
                Callback callback) {
            this.id = id;
            this.key = new TaskKey(id);
            this.text = text;
            this.engine = engine;
            this.acceptance = acceptance;
            this.callback = callback;
        }

        @Override
        public void run() {
            runTask(this);
        }
    }

    /**
     * Drops the request silently when shut down or when a task with an equal key is still valid.
     * Otherwise the new task is queued or reported as overloaded, and any pending task it replaces
     * gets a CANCELLED result.
     */
    public void submit(TranslationTaskId id, String text, Engine engine, Acceptance acceptance,
            Callback callback) {
        Objects.requireNonNull(id, "taskId");
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(engine, "engine");
        Objects.requireNonNull(acceptance, "accept");
        Objects.requireNonNull(callback, "callback");

        Task task = new Task(id, text, engine, acceptance, callback);
        List<Task> expired = new ArrayList<>();
        List<Runnable> ready = new ArrayList<>();
        boolean overloaded = false;
        synchronized (lifecycleLock) {
            if (shutdown) return;
            Task same = inFlight.get(task.key);
            if (same != null) {
                if (isStillValid(same)) return;
                // acceptance is external code run under the lock, so the flag is read again after
                // it.
                if (shutdown) return;
                // A running old task is only marked; its later result reports stillValid false
                // because inFlight will then map the key to the new task.
                same.obsolete = true;
                if (pending.remove(same)) expired.add(same);
            }
            // When the deque is full, pending tasks that are no longer accepted are swept out to
            // make room; if none are, the new task is overloaded.
            if (pending.size() == PENDING_CAPACITY) {
                for (Task queued : new ArrayList<>(pending)) {
                    if (!isStillValid(queued) && pending.remove(queued)) {
                        queued.obsolete = true;
                        expired.add(queued);
                    }
                    if (shutdown) return;
                }
            }
            // Even an overloaded task is registered, so its error is delivered as current and
            // counted as failed if it is still accepted.
            inFlight.put(task.key, task);
            overloaded = pending.size() == PENDING_CAPACITY;
            if (!overloaded) {
                pending.addLast(task);
                dispatchLocked(ready);
            }
        }
        // Results are posted after the lock is released, and each stale task gets CANCELLED.
        for (Runnable runnable : ready) runnable.run();
        for (Task stale : expired) {
            postResult(stale, null,
                    new TranslationException(TranslationException.Kind.CANCELLED, "任务已失效"));
        }
        if (overloaded) {
            postResult(task, null,
                    new TranslationException(TranslationException.Kind.UNKNOWN,
                        "翻译等待队列已满（" + PENDING_CAPACITY + "）"));
        }
    }

    private void dispatchLocked(List<Runnable> ready) {
        // Example: concurrency 4, 2 active and 5 pending starts 2 tasks and leaves 3 waiting.
        while (!shutdown && activeCount < configuredConcurrency && !pending.isEmpty()) {
            Task candidate = pending.removeFirst();
            // Counted before execute; a worker that starts at once blocks in runTask on
            // lifecycleLock until this dispatch finishes.
            activeCount++;
            activeTasks.add(candidate);
            try {
                pool.execute(candidate);
            } catch (RejectedExecutionException rejected) {
                activeCount--;
                activeTasks.remove(candidate);
                // The rejection result is posted later by the caller, outside the lock.
                ready.add(() -> postResult(candidate, null,
                        new TranslationException(TranslationException.Kind.UNKNOWN,
                            "翻译执行器拒绝任务", rejected)));
            }
        }
    }

    private void runTask(Task task) {
        synchronized (lifecycleLock) {
            // If shut down before starting, the task releases its slot and reports nothing, since
            // postResult would drop the result anyway.
            if (shutdown) {
                activeCount--;
                activeTasks.remove(task);
                return;
            }
            // Recorded so shutdown can cancel this thread.
            task.worker = Thread.currentThread();
        }
        String out = null;
        Throwable err = null;
        List<Runnable> ready = new ArrayList<>();
        try {
            if (shutdown || Thread.currentThread().isInterrupted()) {
                throw new TranslationException(TranslationException.Kind.CANCELLED, "任务已取消");
            }
            // acceptance is called here without the lock.
            if (!isStillValid(task)) {
                task.obsolete = true;
                throw new TranslationException(TranslationException.Kind.CANCELLED, "任务已失效");
            }
            // 有效性检查期间可能已被关闭或中断，翻译前再检查一次。
            if (shutdown || Thread.currentThread().isInterrupted()) {
                throw new TranslationException(TranslationException.Kind.CANCELLED, "任务已取消");
            }
            out = task.engine.translate(task.text);
        } catch (Throwable t) {
            err = t;
        } finally {
            synchronized (lifecycleLock) {
                task.worker = null;
                activeCount--;
                activeTasks.remove(task);
                // Frees this slot and starts the next waiting task while still holding the lock.
                dispatchLocked(ready);
            }
        }
        for (Runnable runnable : ready) runnable.run();
        // out can be null with no error if the engine returned null.
        postResult(task, out, err);
    }

    private void postResult(Task task, String value, Throwable error) {
        final long epoch;
        synchronized (lifecycleLock) {
            // Nothing is posted after shutdown; the epoch captured here is checked again on the
            // main thread.
            if (shutdown) return;
            epoch = deliveryEpoch;
        }
        MainThread.post(() -> {
            boolean current;
            synchronized (lifecycleLock) {
                // delivered makes a task report at most once.
                if (shutdown || epoch != deliveryEpoch || task.delivered) return;
                task.delivered = true;
                // current requires the task to still be the one mapped to its key and to be
                // accepted; otherwise the callback gets stillValid false and discarded is counted.
                current = inFlight.get(task.key) == task && isStillValid(task);
                // isStillValid runs external code, so shutdown and the epoch are checked again
                // before counting.
                if (shutdown || epoch != deliveryEpoch) {
                    inFlight.remove(task.key, task);
                    return;
                }
                // 计数与投递判定在同一锁内完成。
                if (!current) discarded.incrementAndGet();
                else if (error != null) failed.incrementAndGet();
                else completed.incrementAndGet();
            }
            try {
                // The callback runs outside the lock. The finally clears inFlight even if the
                // callback throws, and remove(key, task) keeps any newer task under the same key.
                task.callback.onResult(task.id, current, value, error);
            } finally {
                synchronized (lifecycleLock) {
                    inFlight.remove(task.key, task);
                }
            }
        });
    }

    private boolean isStillValid(Task task) {
        try {
            return !task.obsolete && task.acceptance.isStillValid(task.id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 由两段文本生成可复算的内容哈希。 */
    public static String contentHash(String source, String promptOrStyle) {
        // Equal inputs give the same hash, so resubmitting unchanged text maps to the same key.
        return Sha256.digestHex(source, promptOrStyle);
    }

    /** 将回调封送到当前注册的 Android 主线程分发器。 */
    public static final class MainThread {

        interface Dispatcher {
            boolean post(Runnable runnable);
        }

        private static final Object LOCK = new Object();
        private static volatile Handler sHandler;
        private static volatile Dispatcher sTestDispatcher;
        /**
         * Guarded by LOCK. Every install, clear or dispatcher switch raises it, so runnables
         * captured earlier do nothing.
         */
        private static long sEpoch;

        private MainThread() {
        }

        /** 在宿主激活时创建主线程 Handler（已存在则复用），并使旧世代的投递失效。 */
        public static void install() {
            synchronized (LOCK) {
                // The main-thread Handler is created once and reused; installing also drops any
                // test dispatcher.
                if (sHandler == null) sHandler = new Handler(Looper.getMainLooper());
                sTestDispatcher = null;
                sEpoch++;
            }
        }

        /** 在宿主停用时清除并取消仍在排队的旧宿主结果。 */
        public static void clear() {
            Handler previous;
            synchronized (LOCK) {
                previous = sHandler;
                sHandler = null;
                sTestDispatcher = null;
                sEpoch++;
            }
            // removeCallbacksAndMessages(null) drops every runnable still queued on the old
            // Handler, and runs after LOCK is released.
            if (previous != null) previous.removeCallbacksAndMessages(null);
        }

        /** 测试用：在投递线程上直接执行任务。 */
        static void setDirectDispatcherForTests() {
            // Runs each runnable synchronously on the posting thread and reports it as posted.
            setDispatcherForTests(runnable -> { runnable.run(); return true; });
        }

        static void setDispatcherForTests(Dispatcher dispatcher) {
            Handler previous;
            synchronized (LOCK) {
                previous = sHandler;
                sHandler = null;
                sTestDispatcher = dispatcher;
                sEpoch++;
            }
            if (previous != null) previous.removeCallbacksAndMessages(null);
        }

        /**
         * Returns true only when the runnable ran to completion. It returns false when no
         * dispatcher is installed, the post fails, the wait times out or the epoch changed first.
         * state is 0 waiting, 1 running, 2 finished and 3 cancelled. An exception from the
         * runnable is rethrown here, with checked ones wrapped in IllegalStateException.
         */
        public static boolean runAndAwait(Runnable runnable, long timeoutMillis) {
            Objects.requireNonNull(runnable, "runnable");
            final Handler handler;
            final Dispatcher dispatcher;
            final long epoch;
            synchronized (LOCK) {
                handler = sHandler;
                dispatcher = sTestDispatcher;
                epoch = sEpoch;
            }
            if (handler == null && dispatcher == null) return false;

            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            AtomicInteger state = new AtomicInteger(0);
            java.util.concurrent.atomic.AtomicReference<Throwable> failure =
                new java.util.concurrent.atomic.AtomicReference<>();
            Runnable guarded = () -> {
                synchronized (LOCK) {
                    // A stale epoch or a swapped Handler or dispatcher cancels the command instead
                    // of running it, and releases the waiter.
                    if (epoch != sEpoch
                            || (handler != null && handler != sHandler)
                            || (dispatcher != null && dispatcher != sTestDispatcher)) {
                        if (state.compareAndSet(0, 3)) latch.countDown();
                        return;
                    }
                    // 命令进入执行区前原子获得所有权；取消等待不会与即将运行的命令发生竞态。
                    if (!state.compareAndSet(0, 1)) return;
                }
                try {
                    runnable.run();
                } catch (Throwable throwable) {
                    failure.set(throwable);
                } finally {
                    state.set(2);
                    latch.countDown();
                }
            };
            boolean posted;
            if (dispatcher != null) {
                posted = dispatcher.post(guarded);
            } else {
                boolean sameThread = Looper.myLooper() == handler.getLooper();
                // 同线程调用必须直接执行完成回调；再经 Handler 入列只会造成确定性的自我等待。
                if (sameThread) {
                    guarded.run();
                    posted = true;
                } else posted = handler.post(guarded);
            }
            if (!posted) {
                // A failed post marks the command cancelled so it cannot run later.
                state.compareAndSet(0, 3);
                if (handler != null) handler.removeCallbacks(guarded);
                return false;
            }
            // A direct or test dispatcher may already have finished, which skips the wait.
            boolean completed = latch.getCount() == 0;
            if (!completed) {
                try { completed = latch.await(Math.max(0L, timeoutMillis), TimeUnit.MILLISECONDS); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            if (!completed) {
                // On timeout the CAS stops a command that has not started; one already running
                // still finishes, but the caller gets false.
                state.compareAndSet(0, 3);
                if (handler != null) handler.removeCallbacks(guarded);
                return false;
            }
            Throwable error = failure.get();
            if (error instanceof RuntimeException) throw (RuntimeException) error;
            if (error instanceof Error) throw (Error) error;
            if (error != null) throw new IllegalStateException("Main-thread action failed", error);
            // State 3 here means an epoch or dispatcher change cancelled the command, so the
            // result is false.
            return state.get() == 2;
        }

        /** 在主线程立即执行，否则投递到主线程分发器。 */
        public static void post(Runnable runnable) {
            final Handler handler;
            final Dispatcher dispatcher;
            final long epoch;
            synchronized (LOCK) {
                handler = sHandler;
                dispatcher = sTestDispatcher;
                epoch = sEpoch;
            }
            // With no dispatcher installed, the runnable is dropped without notice.
            if (handler == null && dispatcher == null) return;
            Runnable guarded = () -> {
                synchronized (LOCK) {
                    if (epoch != sEpoch
                            || (handler != null && handler != sHandler)
                            || (dispatcher != null && dispatcher != sTestDispatcher)) return;
                }
                runnable.run();
            };
            // A test dispatcher always takes precedence, even on the main thread.
            if (dispatcher != null) {
                dispatcher.post(guarded);
                return;
            }
            // On the main thread the runnable runs synchronously inside this call.
            if (Looper.myLooper() == Looper.getMainLooper()) guarded.run();
            else handler.post(guarded);
        }
    }
}
