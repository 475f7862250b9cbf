/*
 * An exception for translation failures that carries a coarse Kind, a finer Reason, an optional
 * HTTP status and a message. Constructors without a Reason take it from defaultReason. The
 * five-argument constructor takes both, so a Kind can be paired with a Reason outside the default
 * mapping. userMessage builds the UI text from the kind alone, adding the message or the HTTP
 * status for some kinds.
 */
package io.github.alrovia.discordautotranslate.core;

/** Classified translation failure with a UI-facing message. @noinspection checkstyle:LineLength, checkstyle:JavadocParagraph */
public class TranslationException extends Exception {
    public enum Kind {
        CONFIG,
        NETWORK,
        TIMEOUT,
        HTTP,
        RATE_LIMIT,
        PARSE,
        EMPTY,
        CANCELLED,
        UNKNOWN
    }

    /**
     * RESPONSE_INCOMPLETE, GENERATION_STOPPED and TRANSLATION_INVALID are never produced by
     * defaultReason; they come only from constructors that take a Reason.
     */
    public enum Reason {
        CONFIG_INVALID,
        NETWORK_FAILURE,
        REQUEST_TIMEOUT,
        HTTP_ERROR,
        RATE_LIMITED,
        RESPONSE_INVALID,
        RESPONSE_INCOMPLETE,
        GENERATION_STOPPED,
        TRANSLATION_INVALID,
        EMPTY_TEXT,
        CANCELLED,
        UNKNOWN_FAILURE
    }

    private final Kind kind;

    private final Reason reason;

    /**
     * Constructors that take no status store 0.
     */
    private final int httpStatus;

    public TranslationException(final Kind kind, final String message) {
        this(kind, message, 0, null);
    }

    public TranslationException(final Kind kind, final String message, final Throwable cause) {
        this(kind, message, 0, cause);
    }

    public TranslationException(
            final Kind kind, final String message, final int httpStatus, final Throwable cause) {
        this(kind, defaultReason(kind), message, httpStatus, cause);
    }

    public TranslationException(final Kind kind, final Reason reason, final String message) {
        this(kind, reason, message, 0, null);
    }

    public TranslationException(
            final Kind kind,
            final Reason reason,
            final String message,
            final int httpStatus,
            final Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.reason = reason;
        this.httpStatus = httpStatus;
    }

    private static Reason defaultReason(final Kind kind) {
        // This switch expression covers every Kind, so a new Kind without a case will not compile.
        return switch (kind) {
            case CONFIG -> Reason.CONFIG_INVALID;
            case NETWORK -> Reason.NETWORK_FAILURE;
            case TIMEOUT -> Reason.REQUEST_TIMEOUT;
            case HTTP -> Reason.HTTP_ERROR;
            case RATE_LIMIT -> Reason.RATE_LIMITED;
            case PARSE -> Reason.RESPONSE_INVALID;
            case EMPTY -> Reason.EMPTY_TEXT;
            case CANCELLED -> Reason.CANCELLED;
            case UNKNOWN -> Reason.UNKNOWN_FAILURE;
        };
    }

    public Kind kind() {
        return kind;
    }

    public Reason reason() {
        return reason;
    }

    public int httpStatus() {
        return httpStatus;
    }

    /** Chinese UI text for the failure kind. */
    public String userMessage() {
        // The text depends only on kind. Two exceptions with the same kind but different reasons
        // show the same fixed wording, apart from any appended message or status.
        return switch (kind) {
            case CONFIG -> "配置错误：" + getMessage();
            case NETWORK -> "网络连接失败，请检查网络后重试。";
            case TIMEOUT -> "请求超时，可在设置中增大超时时间后重试。";
            // The message, when non-null, is appended in full-width brackets after the status
            // code.
            case HTTP -> "服务返回错误状态码 " + httpStatus + (getMessage() == null ? "" : "（" + getMessage() + "）");
            case RATE_LIMIT -> "API 限流（429），请稍后重试或降低并发。";
            case PARSE -> "响应解析失败：" + getMessage();
            case EMPTY -> "服务返回的译文为空。";
            case CANCELLED -> "请求已取消。";
            case UNKNOWN -> "翻译失败：" + getMessage();
        };
    }
}
