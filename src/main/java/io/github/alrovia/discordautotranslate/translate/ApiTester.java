/*
 * Runs diagnostics against one configuration snapshot. selfCheck only validates the configuration
 * and never touches the network. newCall builds a single-use Call that sends either the fixed test
 * text or the caller's text through a fresh JsonApiEngine. Call.call records its worker thread
 * under the Call's lock, so cancel() from another thread can abort the engine request; a cancel
 * that comes before or during the request replaces whatever outcome the request produced. Every
 * path ends in a Result that is logged by logResult and then returned.
 */
package io.github.alrovia.discordautotranslate.translate;

import io.github.alrovia.discordautotranslate.core.Config;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.TranslationException;

import java.util.concurrent.Callable;

/** Runs manually cancellable local diagnostics for one configuration snapshot. */
public final class ApiTester {
    /**
     * Connection tests send this text in place of any caller input; it contains a quote, a
     * backslash and a newline.
     */
    public static final String DEFAULT_TEST_TEXT = "Hello, \"world\"\\\nThis is a test.";

    private ApiTester() {
    }

    /**
     * Each call gets its own engine, and so its own Http client sized by cfg.timeoutMs. Passing
     * CONFIGURATION throws IllegalArgumentException from the Call constructor.
     */
    public static Call newCall(Config.Snapshot cfg, TestKind testKind, String input) {
        return new Call(new JsonApiEngine(cfg), testKind, input, cfg);
    }

    /**
     * Any exception from validateConfig becomes a failed CONFIGURATION Result instead of
     * propagating, so callers always receive a Result.
     */
    public static Result selfCheck(Config.Snapshot cfg) {
        long started = System.nanoTime();
        ProjectLog.info("api.test.start test=" + TestKind.CONFIGURATION
            + " protocol=" + diagnosticProtocol(cfg.protocol) + " streaming=" + cfg.streaming);
        Result result;
        try {
            JsonApiEngine.validateConfig(cfg);
            result = new Result(TestKind.CONFIGURATION, null, elapsed(started), null);
        } catch (Exception e) {
            result = new Result(TestKind.CONFIGURATION, null, elapsed(started), Failure.from(e));
        }
        logResult(result);
        return result;
    }

    public static final class Call implements Callable<Result> {
        private final JsonApiEngine engine;
        private final TestKind testKind;
        private final String text;
        private final String protocol;
        private final boolean streaming;
        /**
         * used, cancelled and worker are read and written only while holding this Call's monitor,
         * which is the same lock cancel() takes.
         */
        private boolean used;
        private boolean cancelled;
        private Thread worker;

        Call(JsonApiEngine engine, TestKind testKind, String input, Config.Snapshot cfg) {
            if (testKind != TestKind.CONNECTION && testKind != TestKind.TRANSLATION)
                throw new IllegalArgumentException("Network tests require a network test kind");
            this.engine = engine;
            this.testKind = testKind;
            // Connection tests ignore input, so a null or empty input matters only for
            // TRANSLATION, where the engine rejects it as EMPTY.
            this.text = testKind == TestKind.CONNECTION ? DEFAULT_TEST_TEXT : input;
            this.protocol = diagnosticProtocol(cfg.protocol);
            this.streaming = cfg.streaming;
        }

        public Result call() {
            long started = System.nanoTime();
            synchronized (this) {
                // One Call runs at most once. A second call() throws even after a cancel.
                if (used) throw new IllegalStateException("API test calls cannot be reused");
                used = true;
                // A cancel before start returns a cancelled Result with HTTP status 0 and never
                // builds a request.
                if (cancelled) {
                    Result result = new Result(testKind, null, elapsed(started), Failure.cancelled(0));
                    logResult(result);
                    return result;
                }
                // Publishing the worker lets cancel() find this thread's in-flight request in the
                // engine and interrupt the thread.
                worker = Thread.currentThread();
            }
            ProjectLog.info("api.test.start test=" + testKind + " protocol=" + protocol
                + " streaming=" + streaming);
            Result result;
            int latestHttpStatus = 0;
            try {
                // Strict plain-text validation runs only for TRANSLATION. A connection test
                // succeeds on any non-empty reply.
                JsonApiEngine.Exchange exchange = engine.execute(text, testKind == TestKind.TRANSLATION);
                latestHttpStatus = exchange.httpStatus;
                result = new Result(testKind, exchange.translated, elapsed(started), null);
            } catch (Exception e) {
                result = new Result(testKind, null, elapsed(started), Failure.from(e));
            } finally {
                synchronized (this) {
                    // Clearing worker under the lock stops a later cancel() from interrupting this
                    // thread after its request has finished.
                    worker = null;
                }
            }
            synchronized (this) {
                // A cancel() that arrived during the request overrides whatever
                // outcome the request produced.
                if (cancelled
                        && (result.failure == null
                        || result.failure.kind != TranslationException.Kind.CANCELLED)) {
                    // The last known status is kept. For example, a 200 reply followed by a cancel
                    // becomes Failure.cancelled(200), and a cancelled failure that the engine
                    // already reported is left as is.
                    int httpStatus = result.failure == null ? latestHttpStatus : result.failure.httpStatus;
                    result = new Result(testKind, null, elapsed(started), Failure.cancelled(httpStatus));
                }
            }
            logResult(result);
            return result;
        }

        /** Idempotently invalidate the whole call before or during execution. */
        public synchronized void cancel() {
            // Because this runs under the same lock as call(), call() either sees the flag before
            // starting or sees it after the request and overrides the result.
            cancelled = true;
            Thread thread = worker;
            if (thread != null) engine.cancel(thread);
        }
    }

    public enum TestKind { CONFIGURATION, CONNECTION, TRANSLATION }

    public static final class Result {
        public final boolean ok;
        public final String translated;
        public final long elapsedMs;
        public final TestKind testKind;
        public final Failure failure;

        private Result(TestKind testKind, String translated, long elapsedMs, Failure failure) {
            this.ok = failure == null;
            // The text is kept only for a successful TRANSLATION test. A successful CONNECTION
            // test still has translated null.
            this.translated = failure == null && testKind == TestKind.TRANSLATION ? translated : null;
            this.elapsedMs = elapsedMs;
            this.testKind = testKind;
            this.failure = failure;
        }
    }

    /** Classified failure, with the upstream error body when one was received. */
    public static final class Failure {
        public final TranslationException.Kind kind;
        public final TranslationException.Reason reason;
        public final int httpStatus;
        public final String exceptionType;
        public final String upstreamErrorBody;

        private Failure(TranslationException.Kind kind, TranslationException.Reason reason, int httpStatus,
                        String exceptionType, String upstreamErrorBody) {
            this.kind = kind;
            this.reason = reason;
            this.httpStatus = httpStatus;
            this.exceptionType = exceptionType;
            this.upstreamErrorBody = upstreamErrorBody;
        }

        /**
         * A TranslationException keeps its kind, reason and status, and reports its cause's class
         * name when it wraps one. The upstream body is taken only from UpstreamHttpException. Any
         * other error maps to UNKNOWN with status 0.
         */
        private static Failure from(Throwable error) {
            if (error instanceof TranslationException) {
                TranslationException translation = (TranslationException) error;
                Throwable cause = translation.getCause();
                String upstream = translation instanceof JsonApiEngine.UpstreamHttpException
                        ? ((JsonApiEngine.UpstreamHttpException) translation).responseBody : null;
                return new Failure(translation.kind(), translation.reason(), translation.httpStatus(),
                        (cause == null ? translation : cause).getClass().getSimpleName(), upstream);
            }
            return new Failure(TranslationException.Kind.UNKNOWN, TranslationException.Reason.UNKNOWN_FAILURE,
                    0, error.getClass().getSimpleName(), null);
        }

        private static Failure cancelled(int httpStatus) {
            return new Failure(TranslationException.Kind.CANCELLED, TranslationException.Reason.CANCELLED,
                    httpStatus, "TranslationException", null);
        }
    }

    private static long elapsed(long started) {
        // Truncates to whole milliseconds. For example, 1,999,999 ns gives 1.
        return (System.nanoTime() - started) / 1_000_000L;
    }

    private static String diagnosticProtocol(String protocol) {
        // Any unrecognised protocol string is logged as INVALID, so free-form configuration text
        // never reaches the log.
        return "openai-compatible".equals(protocol)
                || "openai-responses".equals(protocol)
                || "anthropic-messages".equals(protocol)
                ? protocol : "INVALID";
    }

    // Outcome diagnostics exclude endpoint, headers, prompt, source text and
    // raw upstream body.
    private static void logResult(Result result) {
        // failure is non-null whenever ok is false, because ok is derived from failure == null.
        if (result.ok)
            ProjectLog.info("api.test.complete test=" + result.testKind + " outcome=SUCCESS");
        else
            ProjectLog.warn("api.test.complete test=" + result.testKind + " outcome=FAILURE"
                + " kind=" + result.failure.kind + " reason=" + result.failure.reason
                + " httpStatus=" + result.failure.httpStatus
                + " errorClass=" + result.failure.exceptionType);
    }
}
