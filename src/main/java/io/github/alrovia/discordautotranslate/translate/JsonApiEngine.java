/*
 * Sends one translation request per call using the configured protocol. execute registers a
 * per-thread Http.Request in the active map, rejects blank input, revalidates the config, posts
 * through requestOnce, then trims the reply and optionally checks it against the source.
 * cancel(Thread) looks up that thread's request, cancels it and interrupts the thread;
 * checkCancelled calls at several points in execute turn a cancel into an exception.
 * validateConfig is shared with ApiTester.selfCheck and returns the parsed extra headers, to which
 * buildHeaders adds authentication. Non-success responses become UpstreamHttpException through
 * classifyHttpError.
 */
package io.github.alrovia.discordautotranslate.translate;

import io.github.alrovia.discordautotranslate.core.Config;
import io.github.alrovia.discordautotranslate.core.Http;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Protocols;
import io.github.alrovia.discordautotranslate.core.Scheduler;
import io.github.alrovia.discordautotranslate.core.Segments;
import io.github.alrovia.discordautotranslate.core.TranslationException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** One protocol adapter behind the queue, used directly by local diagnostics. */
public final class JsonApiEngine implements Scheduler.Engine {

    /** HTTP failure that keeps the upstream response body for local diagnostics. */
    static final class UpstreamHttpException extends TranslationException {
        /**
         * The raw error body is kept on the exception so local diagnostics can show it;
         * ApiTester's log line leaves it out.
         */
        final String responseBody;
        UpstreamHttpException(Kind kind, Reason reason, String message, int httpStatus, String responseBody) {
            super(kind, reason, message, httpStatus, null);
            this.responseBody = responseBody;
        }
    }

    /** Successful network result together with its HTTP status. */
    static final class Exchange {
        final String translated;
        final int httpStatus;

        Exchange(String translated, int httpStatus) {
            this.translated = translated;
            this.httpStatus = httpStatus;
        }
    }

    private final Config.Snapshot cfg;
    private final Http http;
    /**
     * Each worker thread maps to its single in-flight request, so cancel(Thread) from another
     * thread can find the request to abort.
     */
    private final ConcurrentHashMap<Thread, Http.Request> active = new ConcurrentHashMap<>();

    /**
     * Package-private so that a different Http instance can be supplied. The public constructor
     * builds one from cfg.timeoutMs.
     */
    JsonApiEngine(Config.Snapshot cfg, Http http) {
        this.cfg = cfg;
        this.http = http;
    }

    public JsonApiEngine(Config.Snapshot cfg) {
        this(cfg, new Http(cfg.timeoutMs));
    }

    public String translate(String text) throws Exception {
        // The scheduler path always applies strict plain-text validation.
        return execute(text, true).translated;
    }

    Exchange execute(String text, boolean strictPlainValidation) throws Exception {
        Thread thread = Thread.currentThread();
        Http.Request request = new Http.Request();
        // putIfAbsent refuses a second or re-entrant execute on the same thread instead of
        // overwriting the entry a cancel would target.
        if (active.putIfAbsent(thread, request) != null)
            throw new IllegalStateException("Worker already owns a request");
        try {
            // A cancel that landed between registration and this point surfaces before any work is
            // done.
            request.checkCancelled();
            if (text == null || text.trim().isEmpty()) {
                throw new TranslationException(TranslationException.Kind.EMPTY, "原文为空，无需翻译");
            }
            // The config is validated again on every request, and the returned headers object is
            // fresh each time, so buildHeaders does not add to a shared one.
            Http.Response response = requestOnce(text, request, validateConfig(cfg));
            String body = response.body;
            if (body == null || body.trim().isEmpty()) {
                throw new TranslationException(TranslationException.Kind.EMPTY, "提取到的译文为空", response.status, null);
            }
            String translated = body.trim();
            if (strictPlainValidation) {
                // plainTextViolation returns null when the translation passes. Otherwise its text
                // is appended to the PARSE error message.
                String reason = Segments.plainTextViolation(translated, text);
                if (reason != null) {
                    throw new TranslationException(TranslationException.Kind.PARSE,
                            TranslationException.Reason.TRANSLATION_INVALID, "译文未通过防损坏校验：" + reason,
                            response.status, null);
                }
            }
            // A cancel that arrives after the response still beats a success.
            request.checkCancelled();
            return new Exchange(translated, response.status);
        } catch (Exception e) {
            // Gives a pending cancellation the chance to replace the original error, for example
            // an I/O failure caused by the interrupt.
            request.checkCancelled();
            throw e;
        } finally {
            // The two-argument remove deletes only this call's own entry.
            active.remove(thread, request);
        }
    }

    private Http.Response requestOnce(String text, Http.Request request, Http.Headers headers) throws Exception {
        boolean streaming = cfg.streaming;
        // The stock prompt is swapped for its variant for the configured target language.
        String prompt = Config.DEF_SYSTEM_PROMPT.equals(cfg.systemPrompt)
                ? Config.defaultSystemPromptFor(cfg.targetLang) : cfg.systemPrompt;
        String requestBody = Protocols.requestBody(cfg.protocol, text, prompt, cfg.model, streaming);
        buildHeaders(headers);
        request.checkCancelled();

        // The endpoint is derived exactly as validateConfig derived it, so the URL that passed
        // validation is the one posted to.
        String endpoint = Protocols.endpoint(cfg.protocol, cfg.apiUrl);
        Http.Response r = http.postJson(endpoint, requestBody, headers, request,
                Protocols.createDecoder(cfg.protocol, streaming));
        if (!r.isSuccess()) throw classifyHttpError(r);
        return r;
    }

    @Override
    public void cancel(Thread workerThread) {
        if (workerThread == null) return;
        Http.Request request = active.get(workerThread);
        try {
            // The finally block makes sure the thread is interrupted even if request.cancel
            // throws. A null request, meaning nothing is in flight, still gets the interrupt.
            if (request != null) request.cancel();
        } finally {
            // Cancel the request before waking the worker.
            workerThread.interrupt();
        }
    }

    /** Validate the exact endpoint that real translations and local tests send requests to. */
    public static Http.Headers validateConfig(Config.Snapshot cfg) throws TranslationException {
        // Checks run in order: a stored config error, then a blank URL, then the scheme, then the
        // derived endpoint. The first failure wins, and each raises CONFIG.
        if (cfg.configError != null) {
            throw new TranslationException(TranslationException.Kind.CONFIG, cfg.configError);
        }
        if (cfg.apiUrl == null || cfg.apiUrl.trim().isEmpty()) {
            throw new TranslationException(TranslationException.Kind.CONFIG, "API URL 未配置");
        }
        String apiUrl = cfg.apiUrl.trim();
        String scheme = apiUrl.toLowerCase(Locale.US);
        if (!scheme.startsWith("http://") && !scheme.startsWith("https://")) {
            throw new TranslationException(TranslationException.Kind.CONFIG, "API URL 必须以 http:// 或 https:// 开头");
        }
        try {
            URI endpoint = new URI(Protocols.endpoint(cfg.protocol, cfg.apiUrl));
            if (endpoint.getHost() == null || endpoint.getHost().isEmpty()
                    || endpoint.getPort() < -1 || endpoint.getPort() > 65535) {
                throw new IllegalArgumentException("Invalid HTTP endpoint authority");
            }
            // toURL catches endpoints that URI parsing accepts but URL construction rejects.
            endpoint.toURL();
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            throw new TranslationException(TranslationException.Kind.CONFIG, "API 基础地址或协议无效", e);
        }
        // The extra headers are parsed last and returned. The caller then mutates them in
        // buildHeaders.
        return Http.Headers.parse(cfg.extraHeaders);
    }

    // ---- 请求构造 ----

    private void buildHeaders(Http.Headers h) {
        boolean anthropic = "anthropic-messages".equals(cfg.protocol);
        if (cfg.apiKey != null && !cfg.apiKey.trim().isEmpty()) {
            if (anthropic) {
                // A user-supplied auth header always wins. The key is trimmed before use in either
                // the x-api-key or Bearer form.
                if (h.get("x-api-key") == null) h.add("x-api-key", cfg.apiKey.trim());
            } else if (h.get("Authorization") == null) h.add("Authorization", "Bearer " + cfg.apiKey.trim());
        }
        // A fixed version header is added for the Anthropic protocol unless extra headers already
        // set one.
        if (anthropic && h.get("anthropic-version") == null) h.add("anthropic-version", "2023-06-01");
    }

    // ---- HTTP 错误分类 ----

    private TranslationException classifyHttpError(Http.Response r) {
        int code = r.status;
        if (r.body != null && !r.body.isEmpty()) {
            // The full upstream body is logged at warn level whenever it is non-empty.
            ProjectLog.warn("api.upstream.error httpStatus=" + code + " body=" + r.body);
        }
        // Only 429 maps to RATE_LIMIT. For example, 503 gives HTTP, HTTP_ERROR and the
        // server-error detail, and 404 gives the generic request-failed detail.
        TranslationException.Kind kind = code == 429
                ? TranslationException.Kind.RATE_LIMIT : TranslationException.Kind.HTTP;
        TranslationException.Reason reason = code == 429
                ? TranslationException.Reason.RATE_LIMITED : TranslationException.Reason.HTTP_ERROR;
        String detail;
        if (code == 429) detail = "限流";
        else if (code == 401 || code == 403) detail = "认证失败（请检查 API 密钥）";
        else if (code >= 500) detail = "服务端错误";
        else detail = "请求失败";
        // A null body is stored as an empty string, so responseBody is never null.
        return new UpstreamHttpException(kind, reason, detail, code, r.body == null ? "" : r.body);
    }
}
