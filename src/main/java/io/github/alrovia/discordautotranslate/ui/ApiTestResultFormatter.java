/*
 * Builds one user-facing message from an API test result, resolving every piece of text through a
 * caller-supplied Strings lookup. A successful result gives one success line for its test kind,
 * and a translation test also appends the translated text. A failed result gives a headline with
 * the test kind and elapsed time, then the reason, the category, the raw reason name, and the HTTP
 * status, exception type and upstream error body when they are present. The private helpers map
 * enum values, and for HTTP errors the status code, to string resource ids. They throw
 * AssertionError for any constant they do not list.
 */
package io.github.alrovia.discordautotranslate.ui;

import io.github.alrovia.discordautotranslate.R;
import io.github.alrovia.discordautotranslate.core.TranslationException;
import io.github.alrovia.discordautotranslate.translate.ApiTester;

import java.util.Objects;

final class ApiTestResultFormatter {
    /**
     * Any function that turns a resource id and format arguments into text can be passed here, so
     * the formatter needs no Android context of its own.
     */
    @FunctionalInterface
    interface Strings {
        String get(int resourceId, Object... arguments);
    }

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private ApiTestResultFormatter() {
    }

    /**
     * Only the fields for the result's branch are read. A success ignores failure, and a failure
     * ignores translated.
     */
    static String format(ApiTester.Result result, Strings strings) {
        if (result.ok) {
            switch (result.testKind) {
                case CONFIGURATION:
                    return strings.get(R.string.result_configuration_success, result.elapsedMs);
                case CONNECTION:
                    return strings.get(R.string.result_connection_success, result.elapsedMs);
                case TRANSLATION:
                    // The two strings are joined with no separator. requireNonNull throws if a
                    // successful translation test carries no translated text.
                    return strings.get(
                            R.string.result_translation_success, result.elapsedMs)
                            + strings.get(
                            R.string.result_translation,
                            Objects.requireNonNull(result.translated));
                default:
                    throw new AssertionError(result.testKind);
            }
        }

        // A failed result must carry a Failure, or this throws NullPointerException.
        ApiTester.Failure failure = Objects.requireNonNull(result.failure);
        StringBuilder message = new StringBuilder(
                strings.get(R.string.result_test_failure,
                        strings.get(testKindResource(result.testKind)),
                        result.elapsedMs));
        // Only the headline is followed by a newline. The later appends add no separator, so any
        // spacing between them must come from the string resources.
        message.append('\n').append(strings.get(reasonResource(failure)));
        // The category appears twice: as localized text and as the raw enum name, which keeps it
        // identifiable whatever the language.
        message.append(strings.get(R.string.result_failure_category,
                strings.get(categoryResource(failure.kind)), failure.kind.name()));
        message.append(strings.get(R.string.result_failure_reason, failure.reason.name()));
        // A status of zero or less counts as no HTTP response, and the line is left out.
        if (failure.httpStatus > 0) {
            message.append(strings.get(R.string.result_failure_http, failure.httpStatus));
        }
        // exceptionType must be non-null here. An empty string means no exception was recorded.
        if (!failure.exceptionType.isEmpty()) {
            message.append(strings.get(
                    R.string.result_failure_exception, failure.exceptionType));
        }
        // Unlike exceptionType, the upstream body may be null. A null body and an empty body are
        // both skipped.
        if (failure.upstreamErrorBody != null &&
                !failure.upstreamErrorBody.isEmpty()) {
            message.append(strings.get(
                    R.string.result_upstream_error, failure.upstreamErrorBody));
        }
        return message.toString();
    }

    private static int testKindResource(ApiTester.TestKind kind) {
        switch (kind) {
            case CONFIGURATION:
                return R.string.result_kind_configuration;
            case CONNECTION:
                return R.string.result_kind_connection;
            case TRANSLATION:
                return R.string.result_kind_translation;
            default:
                throw new AssertionError(kind);
        }
    }

    private static int categoryResource(TranslationException.Kind kind) {
        switch (kind) {
            case CONFIG:
                return R.string.result_category_config;
            case NETWORK:
                return R.string.result_category_network;
            case TIMEOUT:
                return R.string.result_category_timeout;
            case HTTP:
                return R.string.result_category_http;
            case RATE_LIMIT:
                return R.string.result_category_rate_limit;
            case PARSE:
                return R.string.result_category_parse;
            case EMPTY:
                return R.string.result_category_empty;
            case CANCELLED:
                return R.string.result_category_cancelled;
            case UNKNOWN:
                return R.string.result_category_unknown;
            default:
                throw new AssertionError(kind);
        }
    }

    /**
     * This takes the whole Failure and not just its reason, because HTTP_ERROR also needs the
     * status code.
     */
    private static int reasonResource(ApiTester.Failure failure) {
        switch (failure.reason) {
            case CONFIG_INVALID:
                return R.string.result_reason_config_invalid;
            case NETWORK_FAILURE:
                return R.string.result_reason_network_failure;
            case REQUEST_TIMEOUT:
                return R.string.result_reason_request_timeout;
            case HTTP_ERROR:
                // Four statuses get specific text. Any other status at or above 500 counts as a
                // server error, and the rest get generic text: 503 maps to the server message,
                // while 429 maps to the generic HTTP error.
                switch (failure.httpStatus) {
                    case 400:
                        return R.string.result_reason_http_parameters;
                    case 401:
                        return R.string.result_reason_http_authentication;
                    case 403:
                        return R.string.result_reason_http_permission;
                    case 404:
                        return R.string.result_reason_http_not_found;
                    default:
                        return failure.httpStatus >= 500
                                ? R.string.result_reason_http_server
                                : R.string.result_reason_http_error;
                }
            case RATE_LIMITED:
                return R.string.result_reason_rate_limited;
            case RESPONSE_INVALID:
                return R.string.result_reason_response_invalid;
            case RESPONSE_INCOMPLETE:
                return R.string.result_reason_response_incomplete;
            case GENERATION_STOPPED:
                return R.string.result_reason_generation_stopped;
            case TRANSLATION_INVALID:
                return R.string.result_reason_translation_invalid;
            case EMPTY_TEXT:
                return R.string.result_reason_empty_text;
            case CANCELLED:
                return R.string.result_reason_cancelled;
            case UNKNOWN_FAILURE:
                return R.string.result_reason_unknown_failure;
            default:
                throw new AssertionError(failure.reason);
        }
    }
}
